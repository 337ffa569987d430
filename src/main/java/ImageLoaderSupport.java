/**
 * Declares no members at all, so it holds no data.
 */
public final class ImageLoaderSupport {
}
