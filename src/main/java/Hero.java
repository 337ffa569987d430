/**
 * Runs the player character in battle. A key code becomes a small action number through handleKey
 * and setPendingKey, and flushInput hands that number to updateAction. updateAction probes the
 * board cell ahead through BattleScreen.instance.timer and then steps, moves the battle cursor or
 * queues a state in nextState. Each tick, update enters any queued state, does that state's
 * per-tick work (walking, charging, dashing, hit checks) and then advances the frame and the step.
 * advanceState picks what follows the current state, and the remaining methods handle timers,
 * painting, damage, items and stats. Most paths share Actor's hold, moveStep and nextState with
 * this class's lastResult and phase, so the order of calls decides the outcome.
 */
public final class Hero extends Actor
{
    /**
     * Set by setPendingKey when a mapped key arrives and cleared by flushInput after updateAction
     * has acted on it, so each press is handled once.
     */
    public boolean actionPending = false;
    /**
     * Stays true from a mapped key until clearMoveFlag or a blocking cell clears it. While it is
     * true, state 1 keeps stepping and state 6 keeps charging.
     */
    public boolean keyHeld = false;
    /**
     * Last action number from handleKey, or -1 for an unmapped key. Values 0 to 3 are directions
     * compared with facing, 4 is fire, and 5 and 6 are the extra keypad actions.
     */
    public byte pendingKey;
    /**
     * Raised by updateAction during states 3 and 9 and read by advanceState to chain into the next
     * attack state. advanceState clears it on every call, so one press chains at most once.
     */
    public boolean attackReady = false;
    /**
     * One-shot request that the per-state branch of update consumes on the first tick where hold
     * is 0.
     */
    public boolean actionRequested = false;
    /**
     * Cell code from the most recent probe, used after a step to pick a cursor action.
     * advanceState resets it to 0 at its end.
     */
    public byte lastResult;
    /**
     * Charge level. It rises by 2 per update tick while charging and drops by 1 per updateTimers
     * call, and a value of 9 or more on release counts as a full charge.
     */
    public byte chargeMeter;
    /**
     * Cycling counter from 0 to 101, advanced in updateTimers. It paces food and stamina
     * regeneration and the blink of a full charge gauge.
     */
    public byte animFrame;
    /**
     * Number of code-7 cells crossed during the last countSteps run. An odd count sends state 8
     * into state 31.
     */
    public byte stepCount;
    /**
     * Cell budget passed to countSteps when state 8 starts. It is set to 3 or 5 just before state
     * 11 is queued.
     */
    public byte mode;
    /**
     * Index into slotFlags that must stay unlocked while charging. A value of 1 also marks a
     * charge started by action 6, which changes what the release does.
     */
    public byte chargeFlag;
    /**
     * Set by updateAction when the current press turned the hero. Variants below 3 then skip the
     * cursor action on a blocking cell, so the first press only turns.
     */
    public boolean moved = false;
    /**
     * Direction to face before the next walking step in state 1, or -1 when no turn is queued.
     */
    public byte queuedKey = -1;
    /**
     * Set by switchHero after it has saved status, so that the next setPosition does not save
     * again. setPosition clears it.
     */
    public boolean statusSaved;
    /**
     * Set when a charged or timed state starts. The code that ends such a state clears it and
     * calls battle.refresh().
     */
    public boolean chargingActive;
    public boolean hasTarget;
    public byte nextPose;
    /**
     * Selects the branch that states 7, 13, 0 and 1 take. changeState sets 1 for states 7, 13 and
     * 36, and 2 for states 32 and 33; 0 means no sequence is running.
     */
    public byte phase;
    /**
     * Direction that state 36 faces when it starts, and that state 0 faces when it finishes a
     * phase-1 sequence.
     */
    public byte targetIndex;
    /**
     * Twice the duration given to changeState for state 36; update loads it into hold when that
     * state begins.
     */
    public byte durationTicks;
    /**
     * Tick target for the rise of state 7 and the fall of state 13. Each tick of those states
     * moves lastY by 2 and changes elapsed by 1, and elapsed counts how far the hero has risen.
     */
    public byte endTick;
    public byte elapsed;
    /**
     * Set to 1 when a rise starts from hidden. That start lifts 2 more and adds one tick to the
     * repeat limit of state 7.
     */
    public byte slowFlag;
    /**
     * Last-cell position saved when a dash starts in state 8; advanceState restores it when state
     * 31 ends.
     */
    public byte savedX;
    public byte savedWidth;
    public byte savedY;
    public byte savedHeight;
    /**
     * Chooses which keypad-digit table handleKey applies on top of the game-action mapping; any
     * other value uses game actions only.
     */
    public byte keyLayout;
    /**
     * Capped at 70 by setMaxStamina. Most actions need more than 9, and updateTimers regenerates
     * it.
     */
    public byte stamina;
    public byte maxStamina;
    /**
     * Four unlock flags set by items 6 to 9. Index 0 allows charging from fire, 1 is checked by
     * charges started with action 6, 2 allows the follow-up attacks of states 3 and 9, and 3
     * lengthens the rise and doubles variant 2's scan.
     */
    public byte[] slotFlags = new byte[4];

    /**
     * Saves the current variant's status unless switchHero just did, loads the status stored for
     * slotValue, and places both the current and the last coordinates on the new cell. Because
     * both sets match, no step is left in progress.
     */
    public final void setPosition(byte slotValue, byte newX, byte newY)
    {
        // Skips the save only once after switchHero; statusSaved is cleared below, so later calls
        // save again.
        if (!statusSaved)
            GameCanvas.instance.saveManager.saveStatusFields(0, variant);

        GameCanvas.instance.saveManager.restoreStatusFields(0, slotValue);
        lastX = newX;
        x = newX;
        lastY = newY;
        y = newY;
        statusSaved = false;
    }

    /**
     * Acts on a buffered key once. Without actionPending, repeated calls do nothing.
     */
    public final void flushInput()
    {
        if (actionPending)
        {
            updateAction();
            actionPending = false;
        }
    }

    /**
     * Stores any action, but only a mapped one (not -1) marks the input pending and held, so
     * flushInput ignores unmapped keys.
     */
    public final void setPendingKey(byte key)
    {
        pendingKey = key;
        if (pendingKey != -1)
        {
            actionPending = true;
            keyHeld = true;
        }
    }

    /**
     * Releasing the key lets walking in state 1 stop at the next cell and makes state 6 release
     * its charge on the next tick.
     */
    public final void clearMoveFlag()
    {
        keyHeld = false;
    }

    /**
     * Maps the platform game action first: DOWN to 0, LEFT to 1, RIGHT to 2, UP to 3 and FIRE to
     * 4. It then lets the keypad table chosen by keyLayout override that result by raw key code;
     * for example, layout 0 turns '7' into 0 and '0' into 6. Keys matched by neither step leave
     * -1, which setPendingKey does not treat as pending.
     */
    public final void handleKey(int keyCode)
    {
        int gameAction = GameCanvas.instance.getGameAction(keyCode);
        int action = -1;
        switch (gameAction)
        {
            case GameCanvas.UP:
                action = 3;
                break;
            case GameCanvas.LEFT:
                action = 1;
                break;
            case GameCanvas.RIGHT:
                action = 2;
                break;
            case GameCanvas.DOWN:
                action = 0;
                break;
            case GameCanvas.FIRE:
                action = 4;
                break;
        }

        // A digit matched here replaces whatever its game action produced. Layout 1 puts fire on
        // '7' instead of '5'.
        switch (keyLayout)
        {
            case 0:
                switch (keyCode)
                {
                    case '7':
                        action = 0;
                        break;
                    case '9':
                        action = 2;
                        break;
                    case '1':
                        action = 1;
                        break;
                    case '3':
                        action = 3;
                        break;
                    case '5':
                        action = 4;
                        break;
                    case '0':
                        action = 6;
                        break;
                    case '2':
                        action = 5;
                        break;
                }
                break;
            case 1:
                switch (keyCode)
                {
                    case '0':
                        action = 6;
                        break;
                    case '7':
                        action = 4;
                        break;
                    case '9':
                        action = 3;
                        break;
                    case '3':
                        action = 0;
                        break;
                    case '2':
                        action = 1;
                        break;
                    case '1':
                        action = 5;
                        break;
                    case '8':
                        action = 2;
                        break;
                }
                break;
        }

        // The cast keeps -1 for unmapped keys, so setPendingKey can tell that case apart.
        setPendingKey((byte) action);
    }

    /**
     * Acts on pendingKey according to the current state. States 0 and 1 handle movement and
     * actions, states 3 and 9 only arm attackReady, and every other state ignores input. Results
     * reach the machine through nextState, changeState or a direct step, and the next update or
     * advanceState picks them up.
     */
    public final void updateAction()
    {
        switch (state)
        {
            case 0:
            case 1:
                // Cleared on every call so that a stale queued turn or moved flag from an earlier
                // press cannot leak into this one.
                queuedKey = -1;
                moved = false;
                switch (pendingKey)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // While walking, a new direction is queued for update to apply at the next
                        // step instead of turning mid-step.
                        if (state == 1 && facing != pendingKey)
                            queuedKey = pendingKey;

                        // Input is acted on only when no step is in progress. Otherwise the press
                        // does nothing beyond the queued turn.
                        if (hold == 0)
                        {
                            if (facing != pendingKey)
                            {
                                moved = true;
                                // Variant 2 may not turn while its trail (remainingSteps) is still
                                // shown; the press is dropped without probing.
                                if (variant == 2)
                                {
                                    if (remainingSteps >= 1)
                                        return;

                                    face(pendingKey);
                                }
                                else
                                {
                                    face(pendingKey);
                                }
                            }

                            // Probes the cell ahead in the current facing and keeps the code for
                            // the branches below.
                            byte cell = BattleScreen.instance.timer.probe((byte) 0,
                                    x, y, width, height, facing);

                            lastResult = cell;
                            if (super.hidden)
                            {
                                // While hidden, cells 0, 3, 8 and 2 start state 33, which
                                // changeState turns into a phase-2 fall in state 13. Cell 6 goes
                                // to state 34, and cell 4 only points the cursor at the probed
                                // target.
                                if (cell == 0 || cell == 3 || cell == 8 || cell == 2)
                                {
                                    changeState((byte) 33, 0, facing);
                                }
                                else if (cell == 6)
                                {
                                    changeState((byte) 34, cell, facing);
                                }
                                else if (cell == 4)
                                {
                                    BattleScreen.instance.battle.cursor = 1;
                                    BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                }
                            }
                            else
                            {
                                if (cell == 0 || cell == 3 || cell == 8 || cell == 2)
                                {
                                    // A one-cell step: moveStep 1 for the move, step and applyStep
                                    // commit it, and then moveStep 2 with hold 2 keep further
                                    // input waiting. nextState 1 keeps walking while the key stays
                                    // held.
                                    lastResult = cell;
                                    moveStep = 1;
                                    step(x, y, width, height, facing, false);
                                    applyStep(x, y, width, height, false);
                                    moveStep = 2;
                                    hold = 2;
                                    nextState = 1;
                                    // Cell 3 points cursor 0 at the target's row. If the battle
                                    // has already confirmed, walking stops and the hero goes idle.
                                    if (lastResult == 3)
                                    {
                                        BattleScreen.instance.battle.cursor = 0;
                                        BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                        if (BattleScreen.instance.battle.confirmed)
                                        {
                                            keyHeld = false;
                                            nextState = 0;
                                        }
                                    }
                                }
                                else if (cell == 10 || cell == 4 || cell == 5 || cell == 6)
                                {
                                    if (variant < 3)
                                    {
                                        if (!moved)
                                        {
                                            BattleScreen.instance.battle.cursor = 1;
                                            BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                        }
                                    }
                                    else if (cell == 10 || cell == 4)
                                    {
                                        BattleScreen.instance.battle.cursor = 1;
                                        BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                    }
                                }
                            }
                        }
                        // Returns so that the direction handling cannot fall into the fire case.
                        return;
                    case 4:
                        // Fire. Visible variants below 3 first point cursor 2 at a cell 4, 5 or 6
                        // ahead. If the battle is not busy, they charge (state 6) when stamina is
                        // above 9 and slotFlags[0] is set, and otherwise attack (state 3).
                        // Variants 5 to 9 ignore fire, 3 and 4 need stamina above 9, and 10 and up
                        // always attack.
                        if (variant < 3)
                        {
                            if (hold == 0)
                            {
                                if (!super.hidden)
                                {
                                    byte cell;
                                    if ((cell = BattleScreen.instance.timer.probe((byte) 0, x, y, width, height, facing)) == 4 || cell == 5 || cell == 6)
                                    {
                                        nextPose = 4;
                                        BattleScreen.instance.battle.cursor = 2;
                                        BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                    }

                                    if (BattleScreen.instance.battle.busy == 0)
                                    {
                                        // Worked case: stamina 10 with slotFlags[0] at 1 gives
                                        // state 6, while stamina 9 falls through to state 3.
                                        if (stamina > 9 && slotFlags[0] == 1)
                                        {
                                            nextState = 6;
                                            return;
                                        }

                                        nextState = 3;
                                    }
                                }
                                else
                                {
                                    nextState = 3;
                                }
                            }
                        }
                        else if (variant >= 5 && variant <= 9)
                        {
                            return;
                        }
                        else if (variant < 5)
                        {
                            if (stamina > 9)
                                nextState = 3;
                        }
                        else
                        {
                            nextState = 3;
                        }
                        return;
                    case 5:
                        // Action 5 works only for variants below 3 and probes without waiting for
                        // hold. While hidden, it leaves cover onto cells 0, 8 or 2; cell 3, which
                        // action 4 accepts, is not included.
                        if (variant < 3)
                        {
                            byte cell = BattleScreen.instance.timer.probe((byte) 0,
                                    x, y, width, height, facing);

                            if (super.hidden)
                            {
                                if (cell == 0 || cell == 8 || cell == 2)
                                {
                                    lastResult = cell;
                                    changeState((byte) 33, 0, facing);
                                }
                                else if (cell == 4)
                                {
                                    BattleScreen.instance.battle.cursor = 1;
                                    BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                }
                            }
                            else if (cell == 4)
                            {
                                BattleScreen.instance.battle.cursor = 1;
                                BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                            }
                            else if (cell == 6)
                            {
                                // changeState rewrites 32 into state 7 with phase 2 and endTick 1,
                                // a short rise that ends hidden again.
                                changeState((byte) 32, 0, (byte) 0);
                            }
                            else
                            {
                                // Entered without changeState, so endTick keeps its earlier value.
                                // When that value is 0, advanceState moves straight on to the fall
                                // state 13.
                                nextState = 7;
                            }
                        }
                        return;
                    case 6:
                        // Visible variants below 3 with stamina above 9 start a charge marked by
                        // chargeFlag 1, which also makes state 6 check slotFlags[1]. Otherwise
                        // they attack. Variants 10 to 15 enter state 21, which advanceState
                        // returns to idle.
                        if (variant < 3)
                        {
                            if (stamina > 9 && !super.hidden)
                            {
                                chargeFlag = 1;
                                nextState = 6;
                            }
                            else
                            {
                                nextState = 3;
                            }
                        }
                        else if (variant >= 10 && variant <= 15)
                            nextState = 21;

                    default:
                        return;
                }
            case 3:
                // During an attack, fire arms attackReady so that advanceState chains into state
                // 9. Variant 0 needs nothing more, while variants 1 and 2 need slotFlags[2] and
                // stamina above 9.
                switch (variant)
                {
                    case 0:
                        if (pendingKey == 4)
                            attackReady = true;

                        return;
                    case 1:
                    case 2:
                        if (pendingKey == 4 && slotFlags[2] == 1 && stamina > 9)
                            attackReady = true;

                    default:
                        return;
                }
            case 9:
                // The third chained attack exists only for variant 0, under the same unlock and
                // stamina rule.
                if (variant == 0 && pendingKey == 4 && slotFlags[2] == 1 && stamina > 9)
                    attackReady = true;
            default:
                return;
        }
    }

    /**
     * Translates a state number into another code through a fixed table. Values not listed pass
     * through unchanged; for example 20 gives 2, 35 gives 0, 43 gives 11 and 7 stays 7.
     */
    public final byte mapAction(byte action)
    {
        switch (action)
        {
            case 20:
            case 30:
            case 31:
            case 37:
            case 50:
                action = 2;
                break;
            case 34:
            case 36:
                action = 1;
                break;
            case 35:
                action = 0;
                break;
            case 38:
                action = 3;
                break;
            case 21:
                action = 4;
                break;
            case 39:
                action = 8;
                break;
            case 40:
                action = 9;
                break;
            case 41:
                action = 10;
                break;
            case 42:
                action = 12;
                break;
            case 43:
                action = 11;
                break;
        }
        return action;
    }

    /**
     * States 5, 30 and 50 turn the hero around while they run and back when they end, so during
     * them the opposite of facing is reported. Every other state passes dir through.
     */
    public final byte animFacing(byte dir)
    {
        if (state == 5 || state == 30 || state == 50)
            dir = opposite(facing);
        return dir;
    }

    /**
     * Picks what follows the current state. The local action starts as the state number and is set
     * to 0 when the hero should return to idle. A queued nextState wins; otherwise
     * endState(action) closes the current state. The method always clears attackReady and
     * lastResult afterwards, so every value they hold belongs to a single state.
     */
    public final void advanceState()
    {
        byte action;
        switch (action = state)
        {
            case 2:
            case 30:
            case 31:
            case 50:
                // States 30 and 50 turned the hero around on entry and turn back here. State 30
                // also ends its charge.
                if (action == 30 || action == 50)
                {
                    face(opposite(facing));
                    if (action == 30)
                    {
                        chargingActive = false;
                        BattleScreen.instance.battle.refresh();
                    }
                }
                // With no food left, the hero goes to state 20, whose advanceState branch resets
                // it and starts the game-over screen.
                if (food < 1)
                    nextState = 20;
                else
                {
                    // State 31 restores the last-cell position saved when the dash began, syncs
                    // the drawn position and resets uiState from the 2 that update may have set.
                    if (action == 31)
                    {
                        lastX = savedX;
                        lastWidth = savedWidth;
                        lastY = savedY;
                        lastHeight = savedHeight;
                        syncToDrawn();
                        BattleScreen.instance.uiState = 0;
                    }
                    action = 0;
                    // Tests state, not the local action that was just set to 0, so that a state-30
                    // step onto cell 3 still points cursor 0.
                    if (state == 30 && lastResult == 3)
                    {
                        BattleScreen.instance.battle.cursor = 0;
                        BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                    }
                }
                break;
            case 3:
                // attackReady comes from a fire press during state 3. Variants other than 0 also
                // point cursor 2 at a cell 4 ahead before chaining into state 9.
                if (attackReady)
                {
                    byte cell;
                    if (variant != 0)
                    {
                        if ((cell = BattleScreen.instance.timer.probe((byte) 0, x, y, width, height, facing)) == 4)
                        {
                            nextPose = 6;
                            BattleScreen.instance.battle.cursor = 2;
                            BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                        }
                    }
                    nextState = 9;
                }
                else
                    action = 0;
                break;
            case 4:
                if (chargingActive)
                    chargingActive = false;
                action = 0;
                // After a forward step, the cursor follows the cell stepped onto, unless the
                // battle reports busy 1. A cell 5 or 6 ahead counts only while the key is still
                // held.
                if (BattleScreen.instance.battle.busy != 1)
                {
                    if (lastResult == 3)
                    {
                        BattleScreen.instance.battle.cursor = 0;
                        BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                    }
                    else if (lastResult == 4)
                    {
                        BattleScreen.instance.battle.cursor = 1;
                        BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                    }
                    else
                    {
                        byte cell;
                        if (keyHeld && ((cell = BattleScreen.instance.timer.probe((byte) 0, x, y, width, height, facing)) == 5 || cell == 6))
                        {
                            BattleScreen.instance.battle.cursor = 1;
                            BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                        }
                    }
                }
                break;
            case 5:
                // Reverses the turn made when state 5 began.
                face(opposite(facing));
                action = 0;
                if (lastResult == 3 && BattleScreen.instance.battle.busy != 1)
                {
                    BattleScreen.instance.battle.cursor = 0;
                    BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                }
                break;
            case 7:
                // Rise loop: each run lifts lastY by 2 and counts elapsed. A rise that starts
                // hidden first unhides, clears board flag 254 and lifts 2 extra with slowFlag 1.
                if (endTick > 0)
                {
                    if (super.hidden)
                    {
                        super.hidden = false;
                        BattleScreen.instance.battle.setFlag((short) 254, false);
                        BattleScreen.instance.battle.flush();
                        lastY -= 2;
                        elapsed++;
                        slowFlag = 1;
                    }
                    lastY -= 2;
                    elapsed++;
                    // Before endTick, variants 0 and 1 repeat the rise until elapsed reaches
                    // slotFlags[3] + variant + 1 + slowFlag; other variants start falling at once.
                    // Example: variant 1 with slotFlags[3] 1 and slowFlag 0 gives a limit of 3, so
                    // elapsed values 1 and 2 repeat and 3 switches to state 13.
                    if (endTick > elapsed)
                    {
                        if (variant < 2)
                        {
                            byte steps = (byte) (slotFlags[3] + variant + 1 + slowFlag);
                            if (elapsed < steps)
                            {
                                nextState = 7;
                            }
                            else
                                nextState = 13;
                        }
                        else
                            nextState = 13;
                    }
                    else if (phase == 1)
                    {
                        // At the top of a phase-1 rise, facing 3 first takes one step. If the cell
                        // ahead is 0, 3, 8, 2 or 4, the hero lands on it: the last cell moves
                        // drawOrder steps (2 when facing 0 or 3), the counters reset and walking
                        // resumes. Any other cell makes the hero fall back.
                        syncToDrawn();
                        if (facing == 3)
                        {
                            moveStep = 1;
                            step(x, y, width, height, facing, false);
                            applyStep(x, y, width, height, false);
                        }

                        byte cell;
                        if ((cell = BattleScreen.instance.timer.probe((byte) 0, x, y, width, height, facing)) == 0 || cell == 3 || cell == 8 || cell == 2 || cell == 4)
                        {
                            lastResult = cell;
                            super.drawOrder = 1;
                            if (facing == 0 || facing == 3)
                                super.drawOrder = 2;

                            moveStep = 1;
                            super.index = 0;
                            while (super.index < super.drawOrder)
                            {
                                step(lastX, lastY, lastWidth, lastHeight, facing, true);
                                applyStep(lastX, lastY, lastWidth, lastHeight, true);
                                super.index++;
                            }
                            endTick = 0;
                            elapsed = 0;
                            slowFlag = 0;
                            phase = 0;
                            chargingActive = false;
                            BattleScreen.instance.battle.refresh();
                            nextState = 1;
                        }
                        else
                            nextState = 13;
                    }
                    else if (phase == 2)
                    {
                        // Phase 2 ends a rise that started hidden: one step ahead, lastY back down
                        // 2, then hidden again with board flag 254 set.
                        moveStep = 1;
                        step(lastX, lastY, lastWidth, lastHeight, facing, true);
                        applyStep(lastX, lastY, lastWidth, lastHeight, true);
                        lastY += 2;
                        syncToDrawn();
                        super.hidden = true;
                        BattleScreen.instance.battle.setFlag((short) 254, true);
                        BattleScreen.instance.battle.flush();
                        endTick = 0;
                        elapsed = 0;
                        slowFlag = 0;
                        phase = 0;
                        chargingActive = false;
                        BattleScreen.instance.battle.refresh();
                        nextState = 0;
                    }
                }
                else
                    nextState = 13;
                break;
            case 8:
                // A dash has finished, so the trail count is cleared. An odd stepCount means an
                // odd number of code-7 cells were crossed, and changeState then starts state 31
                // with 10 passed to applyDamage.
                remainingSteps = 0;
                if (stepCount % 2 != 0)
                {
                    stepCount = 0;
                    changeState((byte) 31, 10, facing);
                }
                else
                {
                    action = 0;
                    // Re-probes at the landing cell rather than ahead, since the dash already
                    // moved the last coordinates.
                    lastResult = BattleScreen.instance.timer.probeAt(lastX, lastY, lastWidth, lastHeight, (byte) 0);
                    if (BattleScreen.instance.battle.busy != 1)
                    {
                        switch (lastResult)
                        {
                            case 3:
                                BattleScreen.instance.battle.cursor = 0;
                                BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                break;
                            case 4:
                                BattleScreen.instance.battle.cursor = 1;
                                BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                break;
                            case 7:
                                stepCount = 0;
                                changeState((byte) 31, 10, facing);
                                break;
                        }
                    }
                }
                break;
            case 9:
                // Only variant 0 with attackReady re-armed during state 9 chains into state 10.
                if (attackReady && variant == 0)
                {
                    nextState = 10;
                }
                else
                    action = 0;
                break;
            case 10:
                // Variant 2 moves one cell ahead and places board actor 0 on the new cell. Board
                // flag 255 is cleared and flushed before the move and set and flushed after it, so
                // both changes are pushed.
                if (variant == 2)
                {
                    step(x, y, width, height, facing, false);
                    applyStep(x, y, width, height, false);
                    BattleScreen.instance.battle.setFlag((short) 255, false);
                    BattleScreen.instance.battle.flush();
                    BattleScreen.instance.board.actors[0].setBounds(x, y, width, height);
                    BattleScreen.instance.battle.setFlag((short) 255, true);
                    BattleScreen.instance.battle.flush();
                }
                else if (variant == 1)
                    BattleScreen.instance.camera.shake((byte) 1, (byte) 0);
                action = 0;
                break;
            case 11:
                // Queues the dash: update in state 8 consumes actionRequested to count the cells
                // to cover, with mode as the budget.
                actionRequested = true;
                nextState = 8;
                playActionSound(variant);
                break;
            case 12:
            case 14:
                if (variant == 2)
                    BattleScreen.instance.battle.flush();
                action = 0;
                break;
            case 13:
                // Fall loop: each run lowers lastY by 2 and uses up one tick of elapsed until it
                // reaches 0.
                if (elapsed > 0)
                {
                    lastY += 2;
                    elapsed--;
                    if (phase == 1)
                    {
                        // When a phase-1 fall lands, the step is worked out from sub-cell offsets
                        // moved 16 sideways and 8 up. Facing 3 steps in direction 0 and facing 1
                        // in direction 2, so facings 1 and 2 shift -16 and facings 0 and 3 shift
                        // +16. Landing on cell 6 hides the hero; any other cell keeps falling.
                        if (elapsed <= 0)
                        {
                            syncToDrawn();
                            int shiftX = 0;
                            int shiftY = 0;
                            byte dir = 0;
                            switch (facing)
                            {
                                case 0:
                                    shiftX = 16;
                                    shiftY = -8;
                                    dir = facing;
                                    break;
                                case 3:
                                    shiftX = 16;
                                    shiftY = -8;
                                    dir = 0;
                                    break;
                                case 2:
                                    shiftX = -16;
                                    shiftY = -8;
                                    dir = facing;
                                    break;
                                case 1:
                                    shiftX = -16;
                                    shiftY = -8;
                                    dir = 2;
                                    break;
                            }
                            moveStep = 1;
                            step(x, y, (byte) (width + shiftX), (byte) (height + shiftY), dir, false);
                            applyStep(x, y, width, height, false);
                            byte cell;
                            if ((cell = BattleScreen.instance.timer.probe((byte) 0, x, y, width, height, dir)) == 6)
                            {
                                super.hidden = true;
                                BattleScreen.instance.battle.setFlag((short) 254, true);
                                BattleScreen.instance.battle.flush();
                                phase = 0;
                                chargingActive = false;
                                BattleScreen.instance.battle.refresh();
                                nextState = 0;
                            }
                            else
                                nextState = 13;
                        }
                        else
                            nextState = 13;
                    }
                    else
                        nextState = 13;
                }
                else
                {
                    nextState = 0;
                    // Fall finished. A running sequence unhides the hero; phase 1 also ends its
                    // charge, while any other phase lifts lastY 2 to undo the extra drop. Then
                    // every rise and fall counter is cleared.
                    if (phase != 0)
                    {
                        super.hidden = false;
                        BattleScreen.instance.battle.setFlag((short) 254, false);
                        BattleScreen.instance.battle.flush();
                        if (phase == 1)
                        {
                            chargingActive = false;
                            BattleScreen.instance.battle.refresh();
                        }
                        else
                            lastY -= 2;
                        syncToDrawn();
                    }
                    endTick = 0;
                    elapsed = 0;
                    slowFlag = 0;
                    phase = 0;
                }
                break;
            case 20:
                reset(false);
                BattleScreen.instance.startGameOver();
                break;
            case 21:
                nextState = 0;
                break;
            case 34:
                nextState = 0;
                break;
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                // These timed states end by dropping any charge and going idle.
                if (chargingActive)
                {
                    chargingActive = false;
                    BattleScreen.instance.battle.refresh();
                }
                nextState = 0;
                break;
            case 36:
                // State 36 repeats until its hold, loaded from durationTicks, runs out.
                if (hold == 0)
                {
                    phase = 0;
                    if (chargingActive)
                    {
                        chargingActive = false;
                        BattleScreen.instance.battle.refresh();
                    }
                    nextState = 0;
                }
                else
                    nextState = 36;
                break;
        }

        // nextState -1 means nothing is queued, so the local action decides how the state is
        // closed.
        if (nextState != -1)
        {
            enterState(nextState);
        }
        else
            endState(action);

        attackReady = false;
        lastResult = 0;
    }

    /**
     * Sidesteps around a blocked cell. dirs picks the two directions across the current facing
     * (for facing 0, directions 2 and 1). If the side cell is 0, 8 or 2, the hero steps there. If
     * the cell ahead from there is also open, the last coordinates follow sideways and a forward
     * step is made with hold 2, and the method returns true. Otherwise it returns false.
     */
    public final boolean tryMove(int dirIndex)
    {
        byte[][] dirs = {
                {2, 1},
                {0, 3},
                {3, 0},
                {1, 2}
        };
        byte cell;
        if ((cell = BattleScreen.instance.timer.probe((byte) 0,
                x, y, width, height, dirs[facing][dirIndex])) == 0 || cell == 8 ||
                cell == 2 || cell == 8)
        {
            moveStep = 1;
            step(x, y, width, height, dirs[facing][dirIndex], false);
            applyStep(x, y, width, height, false);

            byte cellAfter;
            if ((cellAfter = BattleScreen.instance.timer.probe((byte) 0,
                    x, y, width, height, facing)) == 0 || cellAfter == 8 ||
                    cellAfter == 2)
            {
                // Brings the last coordinates to the sidestep before syncing, so the drawn
                // position and the forward step both start from the side cell.
                step(lastX, lastY, lastWidth, lastHeight, dirs[facing][dirIndex], true);
                applyStep(lastX, lastY, lastWidth, lastHeight, true);
                syncToDrawn();
                step(x, y, width, height, facing, false);
                applyStep(x, y, width, height, false);
                moveStep = 2;
                hold = 2;
                return true;
            }
        }
        return false;
    }

    /**
     * Per-tick driver. A queued state is entered first, and tickCount is set to -1 so that the
     * increment below makes it 0 on the new state's first tick. The branch for the current state
     * then does its work and may clear frameDue or stepDue, which control the frame and step
     * advance at the end.
     */
    public final void update()
    {
        if (nextState != -1)
        {
            enterState(nextState);
            tickCount = -1;
        }

        int frameDue = 1;
        int stepDue = 1;
        tickCount++;
        switch (state)
        {
            case 0:
                // Idle animates every other tick, on even tickCount values only.
                if (tickCount % 2 != 0)
                    frameDue = 0;

                // Finishes a phase-1 sequence once the hero is standing still: faces targetIndex
                // and drops the charge.
                if (actionRequested && hold == 0 && phase == 1)
                {
                    actionRequested = false;
                    face(targetIndex);
                    phase = 0;
                    chargingActive = false;
                    BattleScreen.instance.battle.refresh();
                }
                break;
            case 1:
                // Walking repeats one cell per tick while the key is held and hold is back to 0. A
                // queued turn is applied first, so the probe uses the new facing.
                if (keyHeld)
                {
                    if (hold == 0)
                    {
                        if (queuedKey > -1)
                        {
                            face(queuedKey);
                            queuedKey = -1;
                        }

                        byte cell;
                        if ((cell = BattleScreen.instance.timer.probe((byte) 0,
                                x, y, width, height, facing)) == 0 || cell == 3 ||
                                cell == 8 || cell == 2)
                        {
                            lastResult = cell;
                            moveStep = 1;
                            step(x, y, width, height, facing, false);
                            applyStep(x, y, width, height, false);
                            moveStep = 2;
                            hold = 2;
                            if (lastResult == 3)
                            {
                                BattleScreen.instance.battle.cursor = 0;
                                BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);

                                if (BattleScreen.instance.battle.confirmed)
                                {
                                    keyHeld = false;
                                    nextState = 0;
                                }
                            }
                        }
                        else if (cell == 10 || cell == 4)
                        {
                            BattleScreen.instance.battle.cursor = 1;
                            BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                            if (BattleScreen.instance.battle.confirmed)
                            {
                                keyHeld = false;
                                nextState = 0;
                            }
                        }
                        else if (cell == 5 || cell == 6)
                        {
                            keyHeld = false;
                            nextState = 0;
                        }
                        else
                        {

                            // Any other cell tries a sidestep to each side before the walk stops.
                            if ((tryMove(0) || tryMove(1)))
                                break;


                            keyHeld = false;
                            nextState = 0;
                        }
                    }
                }
                else if (phase != 1)
                {
                    nextState = 0;
                }
                break;
            case 3:
            case 9:
            case 10:
            case 12:
            case 14:
                // Attack states test for hits on every tick of their animation.
                checkHits();
                break;
            case 4:
                // Forward lunge: on the first free tick, one step onto an open cell with hold and
                // moveStep at 4, plus sound 7. A hidden hero returns to idle instead.
                if (actionRequested && hold == 0)
                {
                    actionRequested = false;
                    if (!super.hidden)
                    {
                        byte cell;
                        if ((cell = BattleScreen.instance.timer.probe((byte) 0,
                                x, y, width, height, facing)) == 0 || cell == 3 ||
                                cell == 8 || cell == 2)
                        {
                            lastResult = cell;
                            moveStep = 1;
                            step(x, y, width, height, facing, false);
                            applyStep(x, y, width, height, false);
                            hold = 4;
                            moveStep = 4;
                            GameCanvas.instance.saveManager.playSound(7);
                            break;
                        }

                    }
                    else
                    {
                        nextState = 0;
                    }
                    break;

                }
                break;
            case 5:
                // Back-step: turns around, then steps onto an open cell behind and activates the
                // board actor at selectedIndex minus 1 (read unsigned with & 255). When the hero
                // is blocked, only the charge is dropped.
                if (actionRequested && hold == 0)
                {
                    actionRequested = false;
                    byte cell = BattleScreen.instance.timer.probe((byte) 0,
                            x, y, width, height, opposite(facing));

                    face(opposite(facing));
                    if (cell == 0 || cell == 8 || cell == 2 || cell == 3)
                    {
                        lastResult = cell;
                        moveStep = 1;
                        step(x, y, width, height, facing, false);
                        applyStep(x, y, width, height, false);
                        hold = 4;
                        moveStep = 4;
                        GameCanvas.instance.saveManager.playSound(7);
                        BattleScreen.instance.board.actors
                                [(BattleScreen.instance.battle.selectedIndex & 255) - 1].activate();
                    }
                    else if (chargingActive)
                    {
                        chargingActive = false;
                        BattleScreen.instance.battle.refresh();
                    }
                    break;

                }
                break;
            case 6:
                // While the key is held, the meter grows by 2 per tick until it reaches 14, as
                // long as slotFlags[chargeFlag] stays set. If the flag is not set, the meter is
                // zeroed and the hold released, which leads into the release branch on the next
                // tick.
                if (keyHeld)
                {
                    if (chargeMeter < 14)
                    {
                        if (slotFlags[chargeFlag] == 1)
                            chargeMeter += 2;
                        else
                        {
                            chargeMeter = 0;
                            keyHeld = false;
                        }
                    }
                    break;
                }
                else
                {
                    // Short charge, below 9. A charge started by action 6 fires the variant's
                    // quick skill; any other short charge turns into a plain attack (state 3).
                    if (chargeMeter < 9)
                    {
                        if (chargeFlag == 1)
                        {
                            chargeFlag = 0;
                            playActionSound(variant);
                            switch (variant)
                            {
                                case 0:
                                    nextState = 12;
                                    break;
                                case 1:
                                    mode = 3;
                                    nextState = 11;
                                    break;
                                case 2:
                                    // Variant 2 scans 6 cells, or 12 with slotFlags[3]. It first
                                    // walks x and y to the far end, then walks back one cell at a
                                    // time, looking behind at each cell. So the hero ends where it
                                    // started, and the scan covers the row from far to near.
                                    int count = 6;
                                    if (slotFlags[3] == 1)
                                        count = 12;

                                    int found = 0;
                                    short[] linkedFlags = new short[count];
                                    Sprite targetSprite = null;
                                    super.index = 0;
                                    while (super.index < count)
                                    {
                                        step(x, y, width, height, facing, false);
                                        applyStep(x, y, width, height, false);
                                        super.index++;
                                    }

                                    super.index = count - 1;
                                    while (super.index >= 0)
                                    {
                                        byte cell;
                                        if ((cell = BattleScreen.instance.timer.probe((byte) 0,
                                                x, y, width, height, opposite(facing))) == 3 ||
                                                cell == 4 || cell == 10)
                                        {
                                            // Each cell 3, 4 or 10 found records its linked flag.
                                            // The sprite of kind 5 seen last, which is the nearest
                                            // one, is kept because later probes overwrite
                                            // timer.target.
                                            linkedFlags[super.index] = BattleScreen.instance.battle.linkedFlag(BattleScreen.instance.timer.target.offsetY);
                                            if (BattleScreen.instance.timer.target != null && BattleScreen.instance.timer.target.kind == 5)
                                            {
                                                found = 1;
                                                targetSprite = BattleScreen.instance.timer.target;
                                            }
                                        }

                                        step(x, y, width, height, opposite(facing), false);
                                        applyStep(x, y, width, height, false);
                                        super.index--;
                                    }
                                    if (targetSprite != null)
                                        BattleScreen.instance.timer.target = targetSprite;

                                    if (found != 0)
                                    {
                                        BattleScreen.instance.battle.cursor = 4;
                                        BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                    }

                                    // Clears the recorded linked flags that fall in the range 231
                                    // to 245; other values, including empty slots, are left alone.
                                    super.index = 0;
                                    while (super.index < count)
                                    {
                                        if (linkedFlags[super.index] >= 231 && linkedFlags[super.index] <= 245)
                                            BattleScreen.instance.battle.setFlag(linkedFlags[super.index], false);

                                        super.index++;
                                    }

                                    if (count > 6)
                                        nextState = 14;
                                    else
                                        nextState = 12;
                                    break;
                            }
                            break;
                        }
                        else
                        {
                            nextState = 3;
                        }
                        break;
                    }
                    else
                    {
                        // Full charge from action 6: with stamina above 9, a dash of budget 3
                        // starts (5 for variant 1); without enough stamina the charge is dropped.
                        if (chargeFlag == 1)
                        {
                            chargeFlag = 0;
                            if (stamina > 9)
                            {
                                if (variant != 1)
                                    mode = 3;
                                else
                                    mode = 5;

                                nextState = 11;
                            }
                            else
                                chargeMeter = 0;

                            break;
                        }
                        else
                        {
                            // Full charge from fire: variant 0 strikes, and points cursor 2 first
                            // when a cell 4 is ahead. Variant 1 strikes only if lockOnTarget found
                            // a target. Variant 2 strikes only into a cell 0.
                            playActionSound(variant);
                            switch (variant)
                            {
                                case 0:
                                    byte cell;
                                    if ((cell = BattleScreen.instance.timer.probe((byte) 0,
                                            x, y, width, height, facing)) == 4)
                                    {
                                        nextPose = 6;
                                        BattleScreen.instance.battle.cursor = 2;
                                        BattleScreen.instance.battle.setCursorY(BattleScreen.instance.timer.target.offsetY);
                                    }
                                    nextState = 10;
                                    break;
                                case 1:
                                    if (lockOnTarget())
                                        nextState = 10;
                                    else
                                        nextState = 0;
                                    break;
                                case 2:
                                    if ((cell = BattleScreen.instance.timer.probe((byte) 0,
                                            x, y, width, height, facing)) == 0)
                                    {
                                        nextState = 10;
                                    }
                                    else
                                        nextState = 0;
                                    break;
                            }
                            break;
                        }
                    }
                }
            case 7:
            case 13:
                // Rise and fall animate at half rate.
                if (tickCount % 2 != 0)
                    frameDue = 0;

                break;
            case 8:
                if (hold == 0)
                {
                    // Starts the dash on its first free tick. The last cell is saved for state 31,
                    // and countSteps moves x and y ahead and returns the cell count, which becomes
                    // both hold and the trail length.
                    if (actionRequested)
                    {
                        actionRequested = false;
                        savedX = lastX;
                        savedWidth = lastWidth;
                        savedY = lastY;
                        savedHeight = lastHeight;
                        moveStep = 1;
                        hold = countSteps(mode);
                        remainingSteps = hold;
                        // Variant 1 applies every step to the last coordinates at once and clears
                        // hold and the trail, so it arrives instantly.
                        if (variant == 1)
                        {
                            super.index = 0;
                            while (super.index < hold)
                            {
                                step(lastX, lastY, lastWidth, lastHeight, facing, true);
                                applyStep(lastX, lastY, lastWidth, lastHeight, true);
                                super.index++;
                            }
                            hold = 0;
                            remainingSteps = 0;
                        }
                    }
                }

                // Other variants animate at half rate, and variant 0 hits along the way. Variant 1
                // skips continueStep because it has already arrived.
                if (variant != 1)
                {
                    if (tickCount % 2 != 0)
                        frameDue = 0;

                    if (variant == 0)
                        checkHits();
                }
                else
                    stepDue = 0;
                break;
            case 11:
                // Drains the skill's fourth data value from stamina on every tick of state 11, as
                // long as the skill defines one.
                if (skillIndex > -1)
                {
                    if (super.skills[state][skillIndex].dataLength > 3)
                    {
                        int amount = super.skills[state][skillIndex].extra[3];
                        drainStamina(amount);
                    }
                }
                break;
            case 30:
            case 50:
                // Knock-back: turns away and, if the cell behind is 0, 8 or 2, steps onto it with
                // hold 2.
                if (actionRequested && hold == 0)
                {
                    actionRequested = false;
                    byte cell = BattleScreen.instance.timer.probe((byte) 0,
                            x, y, width, height, opposite(facing));

                    face(opposite(facing));
                    if (cell == 0 || cell == 8 || cell == 2)
                    {
                        lastResult = cell;
                        moveStep = 1;
                        step(x, y, width, height, facing, false);
                        applyStep(x, y, width, height, false);
                        hold = 2;
                        moveStep = 2;
                    }

                }

                break;
            case 31:
                if (pendingSkill == skillIndex + 2)
                    BattleScreen.instance.uiState = 2;
                break;
            case 36:
                // Timed turn: on its first free tick, faces targetIndex and holds for
                // durationTicks. On every even hold value the drawn position syncs, and a cell 1,
                // 4 or 6 ahead ends the hold early.
                if (actionRequested && hold == 0)
                {
                    actionRequested = false;
                    face(targetIndex);
                    moveStep = 2;
                    hold = durationTicks;
                }
                if (hold % 2 == 0)
                {
                    syncToDrawn();
                    byte cell;
                    if ((cell = BattleScreen.instance.timer.probe((byte) 0,
                            x, y, width, height, facing)) == 1 || cell == 4 || cell == 6)
                        hold = 0;
                }
                break;
        }

        // Frames still advance when no skill is active, even on ticks where frameDue was cleared.
        if (frameDue != 0 || skillIndex == -1)
            nextFrame();

        if (stepDue != 0)
            continueStep(facing);
    }

    /**
     * Draws the dash trail as copies of frame row 28 of sprite sheet 1, each centred on the last
     * cell and stepped by the deltas for the facing. For example, facing 0 moves each copy 8
     * pixels right and 4 up. While hold runs, the count is remainingSteps - hold; afterwards each
     * paint removes one copy. Example: 5 trail cells with hold 2 draws 3 copies.
     */
    public final void paintShadow()
    {
        byte[][] deltas = {
                {8, 8, -8, -8},
                {-4, 4, -4, 4}
        };
        if (super.active && !super.dead)
        {
            byte count;
            if (hold > 0)
                count = (byte) (remainingSteps - hold);
            else
            {
                if (remainingSteps > 0)
                    remainingSteps--;
                count = remainingSteps;
            }

            // Converts the last cell (16 by 8 pixels) and its sub-cell offset to screen space,
            // removing the camera scroll and adding the side and top bars.
            drawX = lastX * 16 - BattleScreen.instance.camera.camX + lastWidth + BattleScreen.instance.leftBarWidth + 3;
            drawY = lastY * 8 - BattleScreen.instance.camera.camY + lastHeight + BattleScreen.instance.topBarHeight + 1;
            super.index = 0;
            while (super.index < count)
            {
                drawFrame(GameCanvas.instance.bufferGraphics, frames, 1,
                        spriteFrames[1].rows[28][0],
                        spriteFrames[1].rows[28][1],
                        spriteFrames[1].rows[28][2],
                        spriteFrames[1].rows[28][3],
                        frameRow,
                        drawX - (spriteFrames[1].rows[28][2] >> 1) + (deltas[0][facing] * super.index),
                        drawY - (spriteFrames[1].rows[28][3] >> 1) + (deltas[1][facing] * super.index));
                super.index++;
            }
        }
    }

    public final void paint()
    {
        // Variant 2's trail is painted under the sprite, but it is discarded in the turn-around
        // states 30 and 50.
        if (variant == 2 && remainingSteps > 0)
        {
            if (state != 30 && state != 50)
                paintShadow();
            else
                remainingSteps = 0;
        }

        // States 20 and 31 blink: the sprite is drawn only on odd ticks.
        if (state != 20 && state != 31 || tickCount % 2 != 0)
        {
            super.paint();
            // The charge gauge appears once the meter passes 3. It sits in a 25 by 7 clip 42
            // pixels above the draw point, and its bar is chargeMeter pixels long, starting 8
            // pixels in. A full charge (above 8) switches colour and is drawn only on even
            // animFrame values, so it flashes.
            if (state == 6 && chargeMeter > 3)
            {
                GameCanvas.instance.bufferGraphics
                        .setClip(drawX - (GameCanvas.instance.spriteLoader.gaugeImage.getWidth() >> 1),
                                drawY - 42, 25, 7);

                GameCanvas.instance.bufferGraphics
                        .drawImage(GameCanvas.instance.spriteLoader.gaugeImage,
                                drawX - (GameCanvas.instance.spriteLoader.gaugeImage.getWidth() >> 1),
                                drawY - 42, 0);

                if (chargeMeter > 8)
                {
                    if (animFrame % 2 == 0)
                    {
                        GameCanvas.instance.bufferGraphics
                                .setColor(0xFFF600);
                        GameCanvas.instance
                                .bufferGraphics.fillRect(drawX - (GameCanvas.instance.spriteLoader.gaugeImage.getWidth() >> 1) + 8,
                                drawY - 42 + 3, chargeMeter, 1);
                    }
                }
                else
                {
                    GameCanvas.instance.bufferGraphics
                            .setColor(0xFFEA);
                    GameCanvas.instance.bufferGraphics
                            .fillRect(drawX - (GameCanvas.instance.spriteLoader.gaugeImage.getWidth() >> 1) + 8,
                                    drawY - 42 + 3, chargeMeter, 1);
                }

            }
            // Restores the full-screen clip that the gauge narrowed, before other drawing.
            GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.imageWidth, GameCanvas.imageHeight);
        }
    }

    /**
     * Per-tick bookkeeping while active. The meter decays by 1, animFrame counts up to 101 and
     * then wraps to 0, and food and stamina regenerate when the battle is idle and the state is
     * not 2 or 20. Food gains 1 every 20 frames and stamina 1 every 5, so one full cycle gives at
     * most 5 food and 20 stamina.
     */
    public final void updateTimers()
    {
        if (super.active)
        {
            if (chargeMeter > 0)
                chargeMeter--;

            if (animFrame < 101)
            {
                animFrame++;
                if (BattleScreen.instance.battle.busy == 0)
                {
                    if (state != 20 && state != 2)
                    {
                        if (maxFood > food)
                        {
                            if (animFrame % 20 == 0)
                                restoreFood(1);
                        }
                        if (maxStamina > stamina)
                        {
                            if (animFrame % 5 == 0)
                                restoreStamina(1);
                        }
                    }
                }
            }
            else
                animFrame = 0;
            super.updateTimers();
            // The hero counts as busy while rising or falling, while a trail remains, or while
            // hidden.
            if (elapsed < 1 && remainingSteps < 1 && !super.hidden)
                super.busy = false;
            else
                super.busy = true;
            BattleScreen.instance.placeUnit(this);
        }
    }

    /**
     * Applies damage according to the current state. In state 2 it applies only while the first
     * npc's variant is below 16, and it restarts the hit state if food remains. Action states take
     * damage without leaving their state. State 20 ignores hits. Any other state enters state 2
     * when food remains. In state 2 and the action states, an empty food bar sends the hero to
     * state 20.
     */
    public final void onHit(byte type, byte level, Npc target)
    {
        switch (state)
        {
            case 2:
                if (BattleScreen.instance.npcs.length > 0 && BattleScreen.instance.npcs[0].variant < 16)
                {
                    if (food > 0)
                    {
                        pendingDamage = level;
                        // A hit from an npc of variant 10 plays sound 8 instead of sound 3.
                        if (target.variant == 10)
                            GameCanvas.instance.saveManager.playSound(8);
                        else
                            GameCanvas.instance.saveManager.playSound(3);

                        nextState = 2;
                        applyDamage(type);
                    }
                    else
                        nextState = 20;
                }

                return;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 13:
            case 30:
            case 31:
            case 50:
                if (food > 0)
                {
                    pendingDamage = level;
                    GameCanvas.instance.saveManager.playSound(3);
                    applyDamage(type);
                }
                else
                    nextState = 20;

                return;
            case 20:
                return;
            default:
                if (food > 0)
                {
                    pendingDamage = level;
                    if (target.variant == 10)
                        GameCanvas.instance.saveManager.playSound(8);
                    else
                        GameCanvas.instance.saveManager.playSound(3);
                    nextState = 2;
                    applyDamage(type);
                }
        }
    }

    /**
     * Tests the current skill's hit box against npcs. extra[0] goes to input.matches, and extra[1]
     * and extra[2] go to takeHit. Each hit adds extra[1] times 50 to the score, plus extra[1]
     * times 20 when a fourth value exists; for example a value of 2 scores 100, or 140. The fourth
     * value is also drained from stamina on each call.
     */
    public final void checkHits()
    {
        if (skillIndex > -1)
        {
            if (super.skills[state][skillIndex].dataLength > 0)
            {
                byte p0 = super.skills[state][skillIndex].extra[0];
                byte p1 = super.skills[state][skillIndex].extra[1];
                byte p2 = super.skills[state][skillIndex].extra[2];
                if (super.skills[state][skillIndex].dataLength > 3)
                {
                    int amount = super.skills[state][skillIndex].extra[3];
                    drainStamina(amount);
                }
                // When the first npc's variant is above 15, only npcs[1] is tested. It is measured
                // at an offset of 3 left and 5 down and takes hits only in states 2, 3, 4, 6 and
                // 7.
                if (BattleScreen.instance.npcs.length > 0 && BattleScreen.instance.npcs[0].variant > 15)
                {
                    if (((Actor)BattleScreen.instance.npcs[1]).active)
                    {
                        measureRange((byte) (BattleScreen.instance.npcs[1].x - 3),
                                (byte) (BattleScreen.instance.npcs[1].y + 5),
                                BattleScreen.instance.npcs[1].width,
                                BattleScreen.instance.npcs[1].height, true);
                        if (BattleScreen.instance.input.matches(p0, rangeX, rangeY,
                                facing, rangeW, rangeH))
                        {
                            switch (BattleScreen.instance.npcs[1].state)
                            {
                                case 2:
                                case 3:
                                case 4:
                                case 6:
                                case 7:
                                    GameCanvas.instance.saveManager.playSound(3);
                                    GameCanvas.instance.saveManager.totalScore += (p1 * 50);
                                    if (super.skills[state][skillIndex].dataLength > 3)
                                        GameCanvas.instance.saveManager.totalScore += (p1 * 20);
                                    BattleScreen.instance.npcs[1].hitTimer = 8;
                                    BattleScreen.instance.npcs[1].takeHit(p1, p2);
                                    break;
                            }
                        }
                    }
                }
                else
                {
                    // Otherwise every active npc up to board.count is tested at its last cell; hit
                    // records whether any linked flag was set, so the flush below runs once.
                    int hit = 0;
                    super.index = 0;
                    while (super.index < (BattleScreen.instance.board.count))
                    {
                        if (BattleScreen.instance.npcs[super.index].active)
                        {
                            measureRange(BattleScreen.instance.npcs[super.index].lastX,
                                    BattleScreen.instance.npcs[super.index].lastY,
                                    BattleScreen.instance.npcs[super.index].width,
                                    BattleScreen.instance.npcs[super.index].height, true);

                            if (BattleScreen.instance.input.matches(p0, rangeX,
                                    rangeY, facing, rangeW, rangeH))
                            {
                                GameCanvas.instance.saveManager.totalScore += (p1 * 50);
                                if (super.skills[state][skillIndex].dataLength > 3)
                                    GameCanvas.instance.saveManager.totalScore += (p1 * 20);

                                GameCanvas.instance.saveManager.playSound(3);
                                BattleScreen.instance.npcs[super.index].hitTimer = 8;
                                BattleScreen.instance.npcs[super.index].takeHit(p1, p2);
                                short s = 0;
                                // A variant 2 hit in state 12 that finds a linked flag releases
                                // the npc's hold and snaps the sub-cell offsets of both the npc
                                // and its board actor: width 8 maps to offsets 8 and 4, and any
                                // other width maps to 0 and 0.
                                if (variant == 2 && state == 12)
                                {
                                    if ((s = BattleScreen.instance.battle.
                                            linkedFlag((byte) ((BattleScreen.instance.npcs[super.index].boardIndex & 255) + 1))) != 0)
                                    {
                                        BattleScreen.instance.npcs[super.index].hold = 0;
                                        Sprite boardA = BattleScreen.instance.board.actors[BattleScreen.instance.npcs[super.index].boardIndex & 255];
                                        Sprite boardB = BattleScreen.instance.board.actors[BattleScreen.instance.npcs[super.index].boardIndex & 255];
                                        int shiftX = BattleScreen.instance.board.actors[BattleScreen.instance.npcs[super.index].boardIndex
                                                & 255].width == 8 ? 8 : 0;
                                        boardB.lastWidth = (byte) shiftX;
                                        boardA.width = (byte) shiftX;
                                        Sprite boardC = BattleScreen.instance.board.actors[BattleScreen.instance.npcs[super.index].boardIndex & 255];
                                        Sprite boardD = BattleScreen.instance.board.actors[BattleScreen.instance.npcs[super.index].boardIndex & 255];
                                        int shiftY = BattleScreen.instance.board.actors[BattleScreen.instance.npcs[super.index].boardIndex
                                                & 255].width == 8 ? 4 : 0;
                                        boardD.lastHeight = (byte) shiftY;
                                        boardC.height = (byte) shiftY;
                                        Sprite npcA = BattleScreen.instance.npcs[super.index];
                                        Sprite npcB = BattleScreen.instance.npcs[super.index];
                                        int shiftX2 = BattleScreen.instance.npcs[super.index].width == 8 ? 8 : 0;
                                        npcB.lastWidth = (byte) shiftX2;
                                        npcA.width = (byte) shiftX2;
                                        Sprite npcC = BattleScreen.instance.npcs[super.index];
                                        Sprite npcD = BattleScreen.instance.npcs[super.index];
                                        int shiftY2 = BattleScreen.instance.npcs[super.index].width == 8 ? 4 : 0;
                                        npcD.lastHeight = (byte) shiftY2;
                                        npcC.height = (byte) shiftY2;
                                    }
                                }
                                // Only linked flags from 221 to 230 are switched on here.
                                if (s >= 221 && s <= 230)
                                {
                                    BattleScreen.instance.battle.setFlag(s, true);
                                    hit = 1;
                                }
                            }
                        }
                        super.index++;
                    }
                    if (hit != 0)
                        BattleScreen.instance.battle.flush();
                }
            }
        }
    }

    /**
     * Picks the nearest active npc whose board actor is of kind 5 and whose waitTicks is not a
     * multiple of 20. The npc must lie, for some range from 1 to 6, within 16*range pixels across
     * and 8*(6-range) pixels down, and the score dx+dy must not exceed 144. Ties go to the later
     * npc. Example: dx 32 and dy 16 pass at range 2 with a score of 48.
     */
    public final boolean lockOnTarget()
    {
        byte bestIndex = -1;
        int bestScore = 144;
        int heroX = x * 16 + width;
        int heroY = y * 8 + height;
        super.index = 0;
        while (super.index < BattleScreen.instance.board.count)
        {
            int npcX = BattleScreen.instance.npcs[super.index].x * 16 + BattleScreen.instance.npcs[super.index].width;
            int npcY = BattleScreen.instance.npcs[super.index].y * 8 + BattleScreen.instance.npcs[super.index].height;
            int dx = Math.abs(npcX - heroX);
            int dy = Math.abs(npcY - heroY);
            for (byte range = 1; range <= 6; range++)
            {
                if (dx <= 16 * range && dy <= 8 * (6 - range))
                {
                    if (BattleScreen.instance.npcs[super.index].active &&
                            BattleScreen.instance.board.actors[BattleScreen.instance.npcs[super.index].boardIndex & 255].kind == 5 &&
                            BattleScreen.instance.npcs[super.index].waitTicks % 20 != 0 &&
                            dx + dy <= bestScore)
                    {
                        bestIndex = (byte) super.index;
                        bestScore = dx + dy;
                    }
                }
            }
            super.index++;
        }
        if (bestIndex > -1)
        {
            // Locking on costs stamina equal to the distance to the target. Then the last
            // coordinates jump to the target's cell and the camera follows with snapMode 3.
            drainStamina(distance(heroX,
                    heroY, BattleScreen.instance.npcs[bestIndex].x * 16 +
                            BattleScreen.instance.npcs[bestIndex].width,
                    BattleScreen.instance.npcs[bestIndex].y * 8 +
                            BattleScreen.instance.npcs[bestIndex].height));

            lastX = BattleScreen.instance.npcs[bestIndex].x;
            lastY = BattleScreen.instance.npcs[bestIndex].y;
            lastWidth = BattleScreen.instance.npcs[bestIndex].width;
            lastHeight = BattleScreen.instance.npcs[bestIndex].height;
            BattleScreen.instance.camera.snapMode = 3;
            BattleScreen.instance.camera.follow(lastX, lastY, lastWidth, lastHeight);
            return true;
        }
        return false;
    }

    /**
     * Walks in the facing direction for at most twice the given number of
     * cells while the probed cell allows it, and returns the cells passed.
     */
    public final byte countSteps(byte maxSteps)
    {
        byte steps = 0;
        stepCount = 0;
        // The cap is twice the budget, so mode 3 allows up to 6 probes and mode 5 up to 10.
        byte limit = (byte) (maxSteps << 1);
        super.index = 0;
        byte cell;
        while (super.index < limit && ((cell = BattleScreen.instance.timer.probe(
                (byte) 0, x, y, width, height, facing)) == 0 ||
                cell == 10 || cell == 3 || cell == 4 || cell == 8 || cell == 7 ||
                cell == 2))
        {
            lastResult = cell;
            // For variants other than 1: cell 4 stops before the cell and cell 3 stops right after
            // stepping onto it. Cell 7 stops variant 0 at once with lastResult 1, while variant 2
            // crosses it and counts it in stepCount.
            if (variant != 1)
            {
                if (cell == 7)
                {
                    if (variant == 0)
                    {
                        lastResult = 1;
                        return steps;
                    }
                    step(x, y, width, height, facing, false);
                    applyStep(x, y, width, height, false);
                    steps++;
                    stepCount++;
                }
                else
                {
                    if (cell == 4)
                        return steps;
                    step(x, y, width, height, facing, false);
                    applyStep(x, y, width, height, false);
                    steps++;
                    if (cell == 3)
                        return steps;
                }
            }
            else
            {
                // Variant 1 stops only before a cell 4 and counts each code-7 cell it crosses.
                if (cell == 4)
                    return steps;
                step(x, y, width, height, facing, false);
                applyStep(x, y, width, height, false);
                steps++;
                if (cell == 7)
                    stepCount++;
            }
            super.index++;
        }
        return steps;
    }

    /**
     * Sets the fields that the requested state needs and stores the state in nextState for update
     * to enter. Some requests are rewritten: 32 becomes a phase-2 rise in state 7, 33 a phase-2
     * fall in state 13, 34 may become idle, and 36 becomes idle when its tick count is below 1.
     * Example: state 36 with duration 3 gives durationTicks 6.
     */
    public final void changeState(byte next, int duration, byte targetIdx)
    {
        switch (next)
        {
            case 4:
            case 5:
                chargingActive = true;
                actionRequested = true;
                break;
            case 7:
                phase = 1;
                endTick = (byte) (duration + 1);
                break;
            case 13:
                phase = 1;
                super.drawOrder = 1;
                if (facing == 0)
                    super.drawOrder = 2;
                // elapsed starts at endTick, so the fall in state 13 counts down from duration +
                // 1.
                endTick = (byte) (duration + 1);
                elapsed = endTick;
                moveStep = 1;
                super.index = 0;
                while (super.index < super.drawOrder)
                {
                    step(lastX, lastY, lastWidth, lastHeight, facing, true);
                    applyStep(lastX, lastY, lastWidth, lastHeight, true);
                    super.index++;
                }
                break;
            case 30:
            case 31:
            case 50:
                // Knock-back states take the duration as damage. State 31 is not given a step
                // request, which leaves only the blink and the later position restore.
                applyDamage(duration);
                if (next != 31)
                    actionRequested = true;
                break;
            case 32:
                if (duration > 0)
                    chargingActive = true;
                else
                    chargingActive = false;
                phase = 2;
                endTick = (byte) (duration + 1);
                next = 7;
                break;
            case 33:
                phase = 2;
                endTick = (byte) (duration + 1);
                elapsed = endTick;
                moveStep = 1;
                step(lastX, lastY, lastWidth, lastHeight, facing, true);
                applyStep(lastX, lastY, lastWidth, lastHeight, true);
                next = 13;
                break;
            case 34:
                // A duration of 6 only sets step timing. The call in updateAction passes the
                // probed cell, which is 6, and so takes this path.
                if (duration == 6)
                {
                    moveStep = 2;
                    hold = 2;
                    break;
                }
                // Otherwise the hero moves 2 up and steps drawOrder cells ahead (2 when facing 3).
                // If the cell reached is 0, 8 or 2, the hero leaves cover; if not, the request
                // falls back to idle. The battle is committed either way.
                y -= 2;
                super.drawOrder = 1;
                if (facing == 3)
                    super.drawOrder = 2;
                super.index = 0;
                while (super.index < super.drawOrder)
                {
                    step(x, y, width, height, facing, false);
                    applyStep(x, y, width, height, false);
                    super.index++;
                }

                byte cell;
                if ((cell = BattleScreen.instance.timer.probe((byte) 0,
                        x, y, width, height, facing)) == 0 || cell == 8 || cell == 2)
                {
                    super.hidden = false;
                    BattleScreen.instance.battle.setFlag((short) 254, false);
                    BattleScreen.instance.battle.flush();
                    lastY -= 2;
                    moveStep = 2;
                    if (facing == 3)
                        hold = 4;
                    else
                        hold = 2;
                }
                else
                {
                    next = 0;
                }

                BattleScreen.instance.battle.commit();
                break;
            case 38:
            case 37:
            case 35:
                chargingActive = true;
                break;
            case 36:
                chargingActive = true;
                phase = 1;
                actionRequested = true;
                targetIndex = targetIdx;
                durationTicks = (byte) (duration * 2);
                if (durationTicks < 1)
                    next = 0;
                break;
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                chargingActive = true;
                break;
        }

        nextState = next;
    }

    /**
     * Resets every transient movement and charge field and clears board flag 254. It saves the
     * outgoing variant's status before the sprite is replaced, and when the unit differs it
     * unloads the old sprite and spawns the new one on the same last cell and facing. It then
     * loads the status stored for the new unit. statusSaved tells the next setPosition that saving
     * already happened.
     */
    public final void switchHero(byte unit)
    {
        hasTarget = false;
        super.busy = false;
        super.hidden = false;
        keyHeld = false;
        chargeMeter = 0;
        hold = 0;
        remainingSteps = 0;
        elapsed = 0;
        BattleScreen.instance.battle.setFlag((short) 254, false);
        BattleScreen.instance.battle.flush();
        statusSaved = true;
        GameCanvas.instance.saveManager.saveStatusFields(0, variant);
        if (variant != unit)
        {
            GameCanvas.instance.spriteLoader.unloadSprite(variant, true);
            GameCanvas.instance.spriteLoader.loadSprite(unit);
            spawnAt(unit, GameCanvas.instance.spriteLoader.getFrames(unit), GameCanvas.instance.spriteLoader.getHeaders(unit),
                    GameCanvas.instance.spriteLoader.getImages(unit), 0, facing, lastX, lastY, lastWidth, lastHeight);
        }
        GameCanvas.instance.saveManager.restoreStatusFields(0, unit);
        BattleScreen.instance.battle.refresh();
    }

    /**
     * Variants 0, 1 and 2 each play their own action sound, and any other value is silent.
     */
    public final void playActionSound(int sound)
    {
        switch (sound)
        {
            case 0:
                GameCanvas.instance.saveManager.playSound(4);
                break;
            case 1:
                GameCanvas.instance.saveManager.playSound(9);
                break;
            case 2:
                GameCanvas.instance.saveManager.playSound(10);
                break;
        }
    }

    /**
     * Items 0 and 1 restore 10 and 70 food, item 2 raises the food cap by 10, items 3 and 4
     * restore 10 and 70 stamina, item 5 raises the stamina cap by 10, and items 6 to 9 unlock
     * slotFlags 0 to 3. Other item numbers do nothing.
     */
    public final void applyItem(byte item)
    {
        switch (item)
        {
            case 0:
            case 1:
                restoreFood(10 + (item * 60));
                break;

            case 2:
                setMaxHealth(maxFood + 10);
                break;
            case 4:
            case 3:
                restoreStamina(10 + ((item - 3) * 60));
                break;
            case 5:
                setMaxStamina(maxStamina + 10);
                break;
            case 9:
            case 6:
            case 7:
            case 8:
                slotFlags[item - 6] = 1;
        }
    }

    /**
     * Sets the food cap, limited to 70, and refills food to it. The bar shows one segment per 10,
     * so a cap of 45 gives 4 segments.
     */
    public final void setMaxHealth(int value)
    {
        if (value > 70)
        {
            maxFood = 70;
            food = maxFood;
        }
        else
        {
            food = (byte) value;
            maxFood = food;
        }
        BattleScreen.instance.foodSegments = (byte) (maxFood / 10);
    }

    /**
     * Same rule for stamina: the cap is limited to 70 and refilled, and each full 10 adds a
     * segment.
     */
    public final void setMaxStamina(int value)
    {
        if (value > 70)
        {
            maxStamina = 70;
            stamina = maxStamina;
        }
        else
        {
            stamina = (byte) value;
            maxStamina = stamina;
        }
        BattleScreen.instance.staminaSegments = (byte) (maxStamina / 10);
    }

    /**
     * Clamps at maxStamina, so a gain of 60 with 30 of 70 stamina stops at 70.
     */
    public final void restoreStamina(int amount)
    {
        if (amount + stamina > maxStamina)
            stamina = maxStamina;
        else
            stamina += amount;
    }

    /**
     * Clamps at 0, so a drain larger than the current stamina leaves 0 rather than a negative
     * value.
     */
    public final void drainStamina(int amount)
    {
        stamina -= amount;
        if (stamina < 0)
            stamina = 0;
    }
}
