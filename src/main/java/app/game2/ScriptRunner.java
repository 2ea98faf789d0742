/*
 * Interprets byte-coded animation scripts from the shared buffer, one frame per call, keeping its
 * place in an AnimState so each call resumes where the last stopped. interpret finds a sequence's
 * start through nested offset tables, runs opcodes until a frame-ending opcode or an unknown byte,
 * and counts down frameDelay calls between frames. Child animations step before their parent.
 * Opcodes that touch boxes, position or defence write into a ProgressData when one is given;
 * executeWith lends the shared scratchState for that and copies the hit box back into a
 * ScriptState.
 */
package app.game2;

import app.game.TouchInput;

public final class ScriptRunner
{
    /**
     * Script bytes: a short at 0 holding a count N, N animation offsets from byte 2, then data;
     * the lookup adds each little-endian offset to the position reached so far.
     */
    public static byte[] buffer;
    /**
     * One ProgressData reused by every executeWith call, so values the script writes to fields
     * other than the box carry over between objects.
     */
    public static ProgressData scratchState;
    
    /**
     * Passes no ProgressData, so opcodes 7, 8, 47, 48 and 49 only skip their operands and opcode 9
     * only sets the shift.
     */
    public static void execute(final AnimState animState) {
        interpret(animState, null);
    }
    
    public static void executeWith(final AnimState animState, final ScriptState scriptState) {
        final ProgressData scratch = ScriptRunner.scratchState;
        scratch.boxLeft = scriptState.hitLeft;
        scratch.boxTop = scriptState.hitTop;
        scratch.boxRight = scriptState.hitRight;
        scratch.boxBottom = scriptState.hitBottom;
        interpret(animState, scratch);
        // Flag 0x4 comes from opcode 7 and persists until reset or until opcode 31 or 32
        // overwrites the flags, so once set it keeps the box copying back on later calls; other
        // scratch fields are never copied back.
        if ((animState.flags & 0x4) != 0x0) {
            final ProgressData result = ScriptRunner.scratchState;
            scriptState.hitLeft = result.boxLeft;
            scriptState.hitTop = result.boxTop;
            scriptState.hitRight = result.boxRight;
            scriptState.hitBottom = result.boxBottom;
        }
    }
    
    /**
     * Returns false only for a null state, animId 0 or a script offset of 0, and true otherwise,
     * also when an exception such as an index past the buffer ends the step early; changes made
     * before that exception are kept.
     */
    public static boolean interpret(AnimState animState, final ProgressData progressData) {
        try {
            final byte[] buffer = ScriptRunner.buffer;
            if (animState == null) {
                return false;
            }
            final int animId = animState.animId;
            if (animId == 0) {
                return false;
            }
            // A caller that changes animId or sequence restarts the script: reset zeroes the state
            // and drops the child, then the two ids are put back.
            if (animId != animState.lastAnimId || animState.sequence != animState.lastSequence) {
                final int sequence = animState.sequence;
                reset(animState);
                animState.animId = animId;
                animState.sequence = sequence;
            }
            animState.lastAnimId = animState.animId;
            animState.lastSequence = animState.sequence;
            if (animState.child != null) {
                execute(animState.child);
            }
            if (animState.scriptOffset == 0) {
                // header table -> animation table -> sequence start
                animState.scriptOffset = (short)((TouchInput.readShortLE(0, buffer) << 1) + 2);
                // e.g. a short 3 at 0 gives 8; an animation entry of 10 makes 18; sequence 2 reads
                // the short at 22, and a value of 6 puts the script at 24.
                animState.scriptOffset += TouchInput.readShortLE(2 + (animState.animId << 1), buffer);
                animState.scriptOffset += TouchInput.readShortLE(animState.scriptOffset + (animState.sequence << 1), buffer);
                // scriptOffset stays 0, so the next call repeats the lookup.
                if (animState.scriptOffset == 0) {
                    animState.scriptPos = 0;
                    return false;
                }
                animState.scriptPos = 0;
            }
            // Between frames a call only counts down: after opcode 127 with frameDelay 3, the next
            // three calls return here and the fourth runs opcodes.
            if (animState.delayCounter > 0) {
                --animState.delayCounter;
                return true;
            }
            boolean running = true;
        scriptLoop:
            while (running) {
                if (buffer[animState.scriptOffset + animState.scriptPos] == 119) {
                    // Byte 119 restarts the sequence from its first opcode after a full delay.
                    animState.delayCounter = animState.frameDelay;
                    animState.scriptPos = 0;
                }
                else if (buffer[animState.scriptOffset + animState.scriptPos] == 113) {
                    // Byte 113 keeps scriptPos on itself, so the sequence holds here; whenever the
                    // counter falls to 0 or below it is reloaded and flag 0x1 is set.
                    --animState.delayCounter;
                    if (animState.delayCounter > 0) {
                        continue;
                    }
                    animState.delayCounter = animState.frameDelay;
                    animState.flags |= 0x1;
                }
                else if (buffer[animState.scriptOffset + animState.scriptPos] == 112) {
                    animState.delayCounter = animState.frameDelay;
                    // Byte 112 switches to the sequence given two bytes after it and sets flag
                    // 0x1000. The next call sees sequence differ from lastSequence, so reset
                    // clears the flags, 0x1000 included, and the new sequence's offset is looked
                    // up.
                    animState.sequence = buffer[animState.scriptOffset + animState.scriptPos + 2];
                    animState.scriptPos = 0;
                    animState.flags |= 0x1000;
                }
                else {
                    // each opcode is followed by its operands, starting two bytes after it
                    final int pos = animState.scriptOffset + animState.scriptPos;
                    final byte opcode = buffer[pos];
                    switch (opcode) {
                        case 31: {
                            // Replaces all flags with 0x2; opcode 30 clears that bit again.
                            animState.flags = 2;
                            animState.scriptPos += 2;
                            continue;
                        }
                        case 15: {
                            // The child is created only once; later passes over this opcode just
                            // skip its operands, and the child is stepped at the top of each call.
                            if (animState.child == null) {
                                animState.child = new AnimState();
                                animState.child.animId = buffer[pos + 2];
                                animState.child.sequence = buffer[pos + 3];
                                animState.child.originX = (short)(buffer[pos + 4] << 1);
                                animState.child.originY = (short)(buffer[pos + 5] << 1);
                                execute(animState.child);
                            }
                            animState.scriptPos += 6;
                            continue;
                        }
                        case 30: {
                            animState.flags &= 0xFFFFFFFD;
                            animState.scriptPos += 2;
                            continue;
                        }
                        case 43: {
                            animState.flags |= 0x100;
                            animState.scriptPos += 2;
                            continue;
                        }
                        case 44: {
                            // Operand 1 sets flag 0x400, any other value clears it; the next byte
                            // sets layer.
                            if (buffer[pos + 2] == 1) {
                                animState.flags |= 0x400;
                            }
                            else {
                                animState.flags &= 0xFFFFFBFF;
                            }
                            animState.layer = buffer[pos + 3];
                            animState.scriptPos += 4;
                            continue;
                        }
                        case 45: {
                            animState.flags |= 0x800;
                            animState.scriptPos += 2;
                            continue;
                        }
                        case 35: {
                            animState.flags |= 0x200;
                            // Flag 0x200 plus two little-endian shorts for the event id and
                            // parameter.
                            animState.eventId = TouchInput.readShortLE(pos + 2, buffer);
                            animState.eventParam = TouchInput.readShortLE(pos + 4, buffer);
                            animState.scriptPos += 6;
                            continue;
                        }
                        case 20: {
                            animState.direction = 0;
                            animState.scriptPos += 2;
                            continue;
                        }
                        case 21: {
                            animState.direction = 1;
                            animState.scriptPos += 2;
                            continue;
                        }
                        case 11: {
                            // Image ids here are 1000 plus the byte; the frame size bytes are read
                            // unsigned.
                            animState.imageId = (short)(1000 + buffer[pos + 2]);
                            // Precedence makes this (256 + b) & 0xFF, the unsigned byte value: b =
                            // -56 gives 200.
                            animState.frameWidth = (short)(256 + buffer[pos + 3] & 0xFF);
                            animState.frameHeight = (short)(256 + buffer[pos + 4] & 0xFF);
                            animState.scriptPos += 5;
                            continue;
                        }
                        case 12: {
                            animState.imageId = (short)(2000 + buffer[pos + 2]);
                            // Unlike opcode 11, these size bytes stay signed.
                            animState.frameWidth = buffer[pos + 3];
                            animState.frameHeight = buffer[pos + 4];
                            animState.scriptPos += 5;
                            continue;
                        }
                        case 4: {
                            animState.alpha = (short)(256 + buffer[pos + 2] & 0xFF);
                            animState.scriptPos += 3;
                            continue;
                        }
                        case 6: {
                            // Movement is stored doubled, e.g. 5 becomes 10.
                            animState.moveX = (short)(TouchInput.readShortLE(pos + 2, buffer) << 1);
                            animState.moveY = (short)(TouchInput.readShortLE(pos + 4, buffer) << 1);
                            animState.scriptPos += 6;
                            continue;
                        }
                        case 5: {
                            // Sets the frame delay and starts counting it at once.
                            animState.frameDelay = buffer[pos + 2];
                            animState.delayCounter = animState.frameDelay;
                            animState.scriptPos += 3;
                            continue;
                        }
                        case 127: {
                            // Ends this call's frame: the break leaves the switch, running becomes
                            // false, and the next frameDelay calls only count down.
                            animState.delayCounter = animState.frameDelay;
                            animState.scriptPos += 2;
                            break;
                        }
                        case 3: {
                            animState.imageId = TouchInput.readShortLE(pos + 2, buffer);
                            animState.frameWidth = (short)(256 + buffer[pos + 4] & 0xFF);
                            // Width and height are unsigned bytes doubled, so 200 gives 400.
                            animState.frameWidth = (short)(animState.frameWidth << 1);
                            animState.frameHeight = (short)(256 + buffer[pos + 5] & 0xFF);
                            animState.frameHeight = (short)(animState.frameHeight << 1);
                            animState.scriptPos += 6;
                            // Clears flag 0x8, which opcode 32 sets.
                            animState.flags &= 0xFFFFFFF7;
                            continue;
                        }
                        case 7: {
                            if (progressData != null) {
                                // A box of all zeros sets statusFlags bit 0x80000 to mark an empty
                                // box.
                                final int left = progressData.boxLeft = buffer[pos + 2] << 1;
                                final int top = progressData.boxTop = buffer[pos + 3] << 1;
                                final int right = progressData.boxRight = buffer[pos + 4] << 1;
                                final int bottom = progressData.boxBottom = buffer[pos + 5] << 1;
                                // Flag 0x4 is what makes executeWith copy the box back.
                                animState.flags |= 0x4;
                                if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                                    progressData.statusFlags |= 0x80000;
                                }
                                else {
                                    progressData.statusFlags &= ~0x80000;
                                }
                            }
                            animState.scriptPos += 6;
                            continue;
                        }
                        case 8: {
                            if (progressData != null) {
                                // Attack box bytes are doubled like the hit box; flag 0x10 is set
                                // only when a ProgressData is present.
                                progressData.attackLeft = buffer[pos + 2] << 1;
                                progressData.attackTop = buffer[pos + 3] << 1;
                                progressData.attackRight = buffer[pos + 4] << 1;
                                progressData.attackBottom = buffer[pos + 5] << 1;
                                animState.flags |= 0x10;
                            }
                            animState.scriptPos += 6;
                            continue;
                        }
                        case 9: {
                            // The doubled value is cast back to byte, so large values wrap: 100
                            // becomes 200 and then -56.
                            animState.shiftX = (byte)(buffer[pos + 2] << 1);
                            animState.shiftY = (byte)(buffer[pos + 3] << 1);
                            if (progressData != null) {
                                progressData.posX += animState.shiftX;
                                progressData.posY += animState.shiftY;
                            }
                            animState.scriptPos += 4;
                            continue;
                        }
                        case 32: {
                            animState.imageId = TouchInput.readShortLE(pos + 2, buffer);
                            animState.srcX = TouchInput.readShortLE(pos + 4, buffer);
                            animState.srcY = TouchInput.readShortLE(pos + 6, buffer);
                            animState.frameWidth = (short)(TouchInput.readShortLE(pos + 8, buffer) << 1);
                            animState.frameHeight = (short)(TouchInput.readShortLE(pos + 10, buffer) << 1);
                            animState.scriptPos += 12;
                            // Replaces all flags with 0x8, so flags from earlier opcodes, 0x4
                            // included, are lost.
                            animState.flags = 8;
                            continue;
                        }
                        case 47: {
                            if (progressData != null) {
                                if (buffer[pos + 2] == 0) {
                                    // Operand 0 clears attribute bit 0x20, any other value sets
                                    // it.
                                    progressData.attrFlags &= 0xFFFFFFDF;
                                }
                                else {
                                    progressData.attrFlags |= 0x20;
                                }
                            }
                            animState.scriptPos += 3;
                            continue;
                        }
                        case 48: {
                            if (progressData != null) {
                                progressData.defense = TouchInput.readShortLE(pos + 2, buffer);
                            }
                            animState.scriptPos += 4;
                            continue;
                        }
                        case 49: {
                            if (progressData != null) {
                                if (buffer[pos + 2] == 0) {
                                    // Flag 0x2000 changes only when a ProgressData is given.
                                    animState.flags &= 0xFFFFDFFF;
                                }
                                else {
                                    animState.flags |= 0x2000;
                                }
                            }
                            animState.scriptPos += 3;
                            continue;
                        }
                        case 46: {
                            // Writes static GameView fields, not animState.
                            GameView.effectType = buffer[pos + 2];
                            GameView.effectFrame = 3;
                            animState.scriptPos += 3;
                            continue;
                        }
                        case 40: {
                            animState.soundId = buffer[pos + 2];
                            animState.scriptPos += 3;
                            // Sound id comes from the operand and is marked by flag 0x20.
                            animState.flags |= 0x20;
                            continue;
                        }
                        case 41: {
                            if (buffer[pos + 2] == 0) {
                                // Operand 0 clears flag 0x40, any other value sets it.
                                animState.flags &= 0xFFFFFFBF;
                            }
                            else {
                                animState.flags |= 0x40;
                            }
                            animState.scriptPos += 3;
                            continue;
                        }
                        default: {
                            // Unknown opcode: scriptPos goes back to 0 and the step ends, so the
                            // next call runs the sequence from its start.
                            animState.scriptPos = 0;
                            break scriptLoop;
                        }
                    }
                }
                running = false;
            }
        }
        catch (Exception ex) {
        }
        return true;
    }
    
    /**
     * Clears the listed fields and drops the child; layer and soundId, set by opcodes 44 and 40,
     * are left as they are.
     */
    public static void reset(final AnimState animState) {
        animState.animId = 0;
        animState.sequence = 0;
        animState.direction = 0;
        animState.flags = 0;
        animState.imageId = 0;
        animState.alpha = 0;
        animState.frameWidth = 0;
        animState.frameHeight = 0;
        animState.moveX = 0;
        animState.moveY = 0;
        animState.eventId = 0;
        animState.eventParam = 0;
        animState.originX = 0;
        animState.originY = 0;
        animState.frameDelay = 0;
        animState.delayCounter = 0;
        animState.srcX = 0;
        animState.srcY = 0;
        animState.shiftX = 0;
        animState.shiftY = 0;
        animState.lastAnimId = 0;
        animState.lastSequence = 0;
        animState.scriptOffset = 0;
        animState.scriptPos = 0;
        animState.child = null;
    }
    
    static {
        ScriptRunner.scratchState = new ProgressData();
    }
}
