import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
  
	
  /**
   * Path whose last segment is used as the image file name prefix.
   */
  private String basePath;

  /**
   * Sets the base path used by loadImage.
   */
  public final void setBasePath(String path) throws IOException {
    System.gc(); // request garbage collection before switching images
    basePath = path;
  }
  
  /**
   * Loads "/image/" + last segment of the base path + index + ".png".
   * Returns null if the image cannot be created.
   */
  public final Image loadImage(int index) {     
	  // Only the text after the last '/' is used; with no '/' lastIndexOf gives -1, so the whole
	  // path is kept. If setBasePath was never called, this throws outside the try. Example:
	  // "data/ami_ch0" with index 3 loads "/image/ami_ch03.png".
	  String filename = basePath.substring(basePath.lastIndexOf('/') + 1);
	  
	  Image image;
	  // Any failure, such as a missing resource, is caught and logged, so callers must handle a
	  // null result.
	  try {
		  image = Image.createImage("/image/" + filename + index + ".png");
	  } catch (Exception e) {
		  System.out.println("error loading: " + filename + index);
		  image = null;
	  }
	  
	  return image;
  }
  
  static {
	  String[] filenames = new String[] {
		  "ami_ch0",
		  "ami_eff0",
		  "ctz_ch0",
		  "cyc_ch0",
		  "cyc_eff0",
		  "death_ch0",
		  "death_eff0",
		  "effect_all0",
		  "ice_ch0",
		  "ice_eff0",
		  "jason_right_ch0",
		  "jason_right_eff0",
		  "mag_ch0",
		  "mag_eff0",
		  "mar_ch0",
		  "mar_eff0",
		  "mys_ch0",
		  "m_00",
		  "m_01",
		  "m_10",
		  "m_11",
		  "m_20",
		  "m_21",
		  "m_30",
		  "m_31",
		  "night_ch0",
		  "night_eff0",
		  "obj_share0",
		  "obj_theme00",
		  "obj_theme10",
		  "obj_theme20",
		  "pyro_ch0",
		  "pyro_eff0",
		  "rog_ch0",
		  "sam_ch0",
		  "sam_eff0",
		  "sen_ch0",
		  "sen_eff0",
		  "storm_ch0",
		  "wol_ch0",
		  "wol_eff0",
		  "xav_ch0",
	  };

	  // PNG chunk type names.
	  String[] chunkTypes = {
	    "IHDR", "cHRM", "gAMA", "iCCP", "sBIT", "sRGB",
	    "tEXt", "zTXt", "iTXt", "pHYs", "sPLT", "tIME",
	    "PLTE", "tRNS", "hIST", "bKGD", "IDAT", "IEND"
	  };

	  // PNG signature bytes.
	  byte[] pngSignature = {
	      (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
	  };

	  // Empty IEND chunk that terminates a PNG file.
	  byte[] pngTermination = 
		  new byte[] { 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44,
		               (byte)0xAE, 0x42, 0x60, (byte)0x82};

	  new ImageLoaderSupport();       
	  new ImageLoaderState();
  }
  
}
