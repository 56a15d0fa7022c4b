import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends FullCanvas implements Runnable
{
    private static final int[][] levelRanges = new int[][]
    {
        {60,0,60},
        {100,0,100},
        {150,0,150},
        {0,350,250},
        {0,475,300},
        {0,300,200},
        {1600,1500,1000}
    };
    private static final int[] richTable = new int[] {2600,800,1800,1000,1000,1000};
    private static final byte[] tabDelai = new byte[] {20,30,10,20,25,15};
    private Random _random = new Random(System.currentTimeMillis());
    private Sound[] _sounds = new Sound[5];
    private Image[] _images = new Image[20];
    private int _state;
    private int _mode;
    private int _gold;
    private int _cycle;
    private int _counter = 0;
    private int _xScroll = 0;
    private int _level = 0;
    private int _reloadLimit = 0;
    private int _subState = 0;
    private int _bonus = 0;
    private int _stageDone = 0;
    private int _pendingFlag = 0;
    private int _actor = 0;
    private int _solCible = -1;
    private int _loadFrames = 0;
    private int _bestCombo = 0;
    private int _currentCombo = 0;
    private int _maxHealth = 0;
    private int _currentSound = -1;
    private int[] bestC = new int[2];
    private int[] _offsets = new int[2];
    private int[] ballDir = new int[2];
    private int[] bestT = new int[4];
    private int[] CONST_MSG0 = new int[10];
    private int[] midStart = new int[5];
    private int[] lastY = new int[6];
    private int[] richValues = new int[6];
    private int[] _upgrades = new int[10];
    private int[] _imgNames = new int[11];
    private int[] _imgNamesb = new int[14];
    private int[] CONST_MSG2 = new int[9];
    private int[] CONST_MSG = new int[12];
    private int _score = 0;
    private int _killCount = 0;
    private int[] bestS = new int[3];
    private int[] _numbersRecord = new int[36];
    private int[] richMax = new int[10];
    private int[] _uAction = new int[10];
    private int[] _uX = new int[10];
    private int[] _uY = new int[10];
    private int[] _uR = new int[10];
    private int[] sprs = new int[10];
    private int[] _uTimer = new int[10];
    private int[] _uFlash = new int[10];
    private int[] _uOX = new int[10];
    private int[] _uH = new int[10];
    private int[] richMin = new int[10];
    private int[] _uFrame2 = new int[10];
    private int[] _uHealth = new int[10];
    private boolean _newRecord = true;
    private boolean _showRemaining = true;
    private boolean _joystickConfig = true;
    private String _tmp = "";
    private static final byte[][] CONST_RM_ID_LINK = {
            {0,0},
            {6,0},
            {14,0},
            {22,0},
            {22,4},
            {0,4},
            {0,34}};
    private int _selection = -1;
    private int _speed = 2;
    static final int TEXT_5 = 5;
    protected static final int TEXT_1 = 1;
    protected static final int TEXT_7 = 7;
    protected static final int TEXT_19 = 19;
    protected static final int TEXT_21 = 21;
    protected static final int TEXT_32 = 32;
    protected static final int TEXT_39 = 39;
    protected static final int TEXT_62 = 62;
    protected static final int TEXT_68 = 68;
    protected static final int TEXT_75 = 75;
    protected static final int TEXT_76 = 76;
    protected static final int TEXT_77 = 77;
    protected static final int TEXT_82 = 82;
    protected static final int TEXT_83 = 83;
    protected static final int TEXT_84 = 84;
    protected static final int TEXT_89 = 89;
    protected static final int TEXT_90 = 90;
    protected static final int TEXT_91 = 91;
    protected static final String[] LANG_FILES = {"/lang.ch"};

    private void pairAttackers()
    {
        // Skipped in state 7, while a slot is already in timer 31, or while _upgrades[4] is 0.
        if (_state != 7 && _solCible <= -1 && _upgrades[4] > 0) {
            int unit = 1;

            while (unit < _reloadLimit) {
                // A candidate must be alive and in timer 60 with sprs 0. It must also pass
                // isInRange on y with 5, and on x with the two radii summed.
                if (_uHealth[unit] > 0 && _uTimer[unit] == 60 && sprs[unit] == 0 && isInRange(_uY[0],_uY[unit],5) && isInRange(_uX[0],_uX[unit],_uR[0] + _uR[unit])) {
                    _uTimer[0] = 13;
                    _uTimer[unit] = 31;
                    _uFlash[unit] = 20;
                    // Only one unit is paired per call; setting the index to _reloadLimit ends the
                    // scan after the first match.
                    unit = _reloadLimit;
                }
                ++unit;
            }
        }
    }

    private void updateUnits()
    {
        _solCible = -1;
        int unit = 0;

        // This pass covers slots 0 to _reloadLimit+2, so _reloadLimit must stay at 7 or below for
        // the 10-slot arrays.
        while (unit <= _reloadLimit + 2) {
            if (_uTimer[unit] == 10) {
                richMin[unit] = 0;
            }

            if (_uTimer[unit] == 31) {
                // If several slots hold timer 31, the highest one wins.
                _solCible = unit;
            }

            // richMax counts down only for slots below _reloadLimit, and it stops at 0.
            if (unit < _reloadLimit && richMax[unit] > 0)
            {
                richMax[unit]--;
            }

            ++unit;
        }

        _actor = 0;
        if (_uFlash[0] > 0) {
            switch(_uTimer[0]) {
            case 11:
                richMin[_actor] = 10;
                _uFlash[_actor]--;
                break;
            case 12:
                handleState12();
                pairAttackers();
                break;
            case 13:
                updateRun();
                break;
            case 16:
                handleState16();
                break;
            case 20:
            case 21:
                handleState20();
                break;
            case 35:
                updateAttack();
                break;
            case 43:
                switch(_uFlash[_actor]) {
                case 1:
                    _uTimer[_actor] = 44;
                    // Set to 4 and decremented below in the same frame, so state 44 starts at 3.
                    _uFlash[_actor] = 4;
                    _uFrame2[_actor] = 1;
                    break;
                case 2:
                case 3:
                    richMin[_actor] = 6;
                    break;
                default:
                    break;
                }

                _uFlash[_actor]--;
                break;
            case 44:
                if (_uFlash[_actor] < 5) {
                    richMin[_actor] = 12;
                    // Coming from state 43 with 3 left, the unit moves 3+2+1 = 6 pixels left in
                    // total.
                    _uX[_actor] -= _uFlash[_actor];
                    clampUnitX(_actor);
                    _uFlash[_actor]--;
                } else {
                    _uFlash[_actor]--;
                }
                break;
            case 51:
            case 52:
            case 53:
            case 54:
                handleState51();
                break;
            case 70:
                handleState70();
                break;
            case 101:
                handleState101();
                break;
            default:
                break;
            }
        } else {
            // Once unit 0's countdown ends, it waits in timer 10. It waits in timer 11 for 15
            // frames instead while some slot holds timer 31.
            if (_solCible > -1) {
                _uTimer[0] = 11;
                _uFlash[0] = 15;
            } else {
                _uTimer[0] = 10;
            }

            sprs[0] = 0;
        }

        unit = 1;

        while (unit < _reloadLimit + 4) {
            // The slot named by _solCible is skipped unless it is still in timer 31 with frames
            // left.
            if (_solCible != unit || _uTimer[unit] == 31 && _uFlash[unit] > 0) {
                // Reaching slot _reloadLimit+2 ends the pass before that slot is updated.
                if (unit >= _reloadLimit + 2) {
                    return;
                }

                // In state 7 only slot _reloadLimit+2 is updated: the index jumps to it, and the
                // next pass returns.
                if (_state == 7) {
                    unit = _reloadLimit + 2;
                }

                _actor = unit;

                if (_uFlash[unit] > 0) {
                    switch(_uTimer[unit]) {
                    case 10:
                        _uFlash[unit]--;
                        break;
                    case 12:
                        handleState12();
                        break;
                    case 14:
                        // The unit leaves timer 14 once x is more than 10 inside the 128-wide span
                        // starting at _xScroll, or on its last frame regardless.
                        if (_uX[unit] > _xScroll + 10 && _uX[unit] < _xScroll + 128 - 10 || _uFlash[unit] == 1) {
                            _uTimer[unit] = 15;
                            _uFlash[unit] = 10;
                        }

                        _uFlash[unit]--;
                        break;
                    case 15:
                        // Units configured with sprs -15 take 8 frames here: -15 + 8*2 = 1, which
                        // then snaps to 0.
                        sprs[unit] = sprs[unit] + 2;

                        if (sprs[unit] >= 0) {
                            sprs[unit] = 0;
                            _uTimer[unit] = 12;
                            _uFlash[unit] = randomInRange(0,10);
                        }
                        break;
                    case 20:
                        handleState20();
                        break;
                    case 31:
                        handleState31();
                        break;
                    case 40:
                        handleState40();
                        break;
                    case 41:
                        handleState41();
                        break;
                    case 42:
                        handleState42();
                        break;
                    case 45:
                    case 46:
                        handleState45();
                        break;
                    case 60:
                    case 61:
                        handleState60();
                        break;
                    case 62:
                        _uFlash[unit]--;
                        break;
                    case 71:
                        if (_uFlash[_actor] == 1) {
                            _uTimer[_actor] = 42;
                            _uFlash[_actor] = 27;
                        } else {
                            richMin[_actor] = 4;
                            sprs[_actor] = sprs[_actor] + _uFlash[_actor] / 3;

                            if (_uH[_actor] == 2) {
                                _uX[_actor] += _uFlash[_actor] / 4;
                            } else {
                                _uX[_actor] -= _uFlash[_actor];
                            }

                            clampUnitX(_actor);
                        }

                        _uFlash[_actor]--;
                        break;
                    case 72:
                        if (_uFlash[_actor] == 1) {
                            _uTimer[_actor] = 42;
                            _uFlash[_actor] = 24;
                        } else {
                            richMin[_actor] = 4;
                            sprs[_actor] = sprs[_actor] + _uFlash[_actor];
                        }

                        _uFlash[_actor]--;
                        break;
                    case 80:
                        // Blinks every other frame while stepping back through the stored positions
                        if (_uHealth[_actor] > 0) {
                            // _uFlash must stay within 1 to 6 to index these 6-entry arrays. Each
                            // entry is held for two frames, because this branch runs only while
                            // _uHealth is 1.
                            _uX[_actor] = lastY[_uFlash[_actor] - 1];
                            _uY[_actor] = richValues[_uFlash[_actor] - 1];
                            _uFlash[_actor]--;

                            if (_uFlash[_actor] <= 0) {
                                _uAction[_actor] = 0;
                            } else {
                                checkUnitHit(_actor,5,5);
                            }
                        }

                        // Toggles between 1 and 0, which gates the step above.
                        _uHealth[_actor] = 1 - _uHealth[_actor];
                        break;
                    case 81:
                        handleState81();
                        break;
                    case 82:
                        handleState82();
                        break;
                    case 97:
                        handleState97();
                        break;
                    case 99:
                        handleState99();
                        break;
                    case 300:
                        richMin[_actor] = 6;

                        // Y moves up and down by one on alternate frames, so it returns to its
                        // start every two frames.
                        if (_loadFrames % 2 > 0) {
                            ++_uY[_actor];
                        } else {
                            --_uY[_actor];
                        }

                        if (_uFlash[_actor] == 10 && randomInRange(0,3) > 0) {
                            _uFrame2[_actor] = 10;
                        }

                        _uFlash[_actor]--;
                        break;
                    case 500:
                        if (_loadFrames % 2 > 0) {
                            ++_uY[_actor];
                            checkUnitHit(_actor,50,10);
                        } else {
                            --_uY[_actor];
                        }

                        richMin[_actor] = 1;
                        _uFlash[_actor]--;
                        break;
                    case 601:
                        handleState601();
                        break;
                    case 950:
                        handleState20();
                        break;
                    case 951:
                        _uFlash[_actor]--;
                        break;
                    case 952:
                        handleState952();
                        break;
                    case 953:
                        richMin[_actor] = 0;

                        if (_loadFrames % 2 > 0) {
                            ++_uY[_actor];
                        } else {
                            --_uY[_actor];
                        }

                        _uFlash[_actor]--;

                        if (_uFlash[_actor] == 5) {
                            _uFrame2[_actor] = 5;
                        }

                        // Hits exactly once per run, on the frame the count reaches 3.
                        if (_uFlash[_actor] == 3) {
                            checkUnitHit(_actor,44,14);
                        }
                        break;
                    case 954:
                        richMin[_actor] = 0;

                        if (_loadFrames % 2 > 0) {
                            ++_uY[_actor];
                        } else {
                            --_uY[_actor];
                        }

                        if (_uFlash[_actor] == 20) {
                            _uFrame2[_actor] = 20;
                        }

                        // Hits land at 20, 15, 10 and 5, which gives four hits per run.
                        if (_uFlash[_actor] % 5 == 0 && _uFlash[_actor] <= 20) {
                            checkUnitHit(_actor,44,14);
                        }

                        _uFlash[_actor]--;
                        break;
                    case 960:
                        // Only mode 10 ends the stage here.
                        if (_uFlash[_actor] <= 1 && _mode == 10) {
                            _stageDone = 1;
                            richMin[_actor] = 4;
                        }

                        _uFlash[_actor]--;
                        break;
                    default:
                        break;
                    }
                } else {
                    updateUnitAi(unit);
                }
            }

            ++unit;
        }
    }

    private void insertTopScore() {
        // Keeps bestS in descending order. A tie ranks above the stored score, and a score below
        // all three is dropped.
        if (_score >= bestS[0]) {
            bestS[2] = bestS[1];
            bestS[1] = bestS[0];
            bestS[0] = _score;
        } else if (_score >= bestS[1]) {
            bestS[2] = bestS[1];
            bestS[1] = _score;
        } else if (_score >= bestS[2]) {
            bestS[2] = _score;
        }
    }

    private void splitDigits() {
        for(int i = 0; i < 3; i++) {
            // Writes the hundreds, tens and ones of CONST_MSG[i] to slots 3i+3 to 3i+5, so 247
            // gives 2, 4, 7. Values over 999 leave more than one digit in the hundreds slot.
            CONST_MSG[i*3 + 5] = CONST_MSG[i] % 10;
            CONST_MSG[i*3 + 4] = (CONST_MSG[i] / 10) % 10;
            CONST_MSG[i*3 + 3] = CONST_MSG[i] / 100;
        }
    }

    // The save is one record of 36 ints, 4 bytes each
    private void loadSave()
    {
        RecordStore store = null;
        int loaded = 0;

        byte[] data = new byte[144];
        try {
            store = RecordStore.openRecordStore("dataHulk",false);
            loaded = 1;
        } catch(RecordStoreNotFoundException notFound) {
            try {
                // Only a missing store is recreated. A zeroed record is added first so that it
                // gets record ID 1, which writeSave later overwrites through resetSave.
                store = RecordStore.openRecordStore("dataHulk",true);
                int index = 0;

                while (index < 36) {
                    writeInt(index * 4,data,0);
                    ++index;
                }
                store.addRecord(data,0,data.length);
                store.closeRecordStore();
            } catch(RecordStoreException createError) {}

            // resetSave runs after the new store is closed, because writeSave reopens it by name
            // without create.
            resetSave();
        } catch(RecordStoreException openError) {}

        if (loaded != 0) {
            try {
                // If the read fails, the freshly allocated buffer is parsed in place of the
                // record.
                data = store.getRecord(1);
            } catch(Exception readError) {}

            int index = 0;

            while (index < 36) {
                // Slot i sits at byte offset i*4, so slot 23 occupies bytes 92 to 95.
                _numbersRecord[index] = readInt(index << 2,data);
                ++index;
            }

            // This slot map must match writeSave one for one. midStart[0], midStart[2] and
            // bestT[2] are not stored; setupStage rebuilds them.
            midStart[1] = _numbersRecord[1];
            bestT[0] = _numbersRecord[2];
            bestT[3] = _numbersRecord[7];
            bestC[0] = _numbersRecord[3];
            CONST_MSG[0] = _numbersRecord[4];
            CONST_MSG[1] = _numbersRecord[5];
            CONST_MSG[2] = _numbersRecord[6];
            int slot = 11;

            while (slot < 20) {
                _upgrades[slot - 11] = _numbersRecord[slot];
                ++slot;
            }

            CONST_MSG0[0] = _numbersRecord[20];
            bestT[1] = _numbersRecord[21];
            CONST_MSG2[0] = _numbersRecord[22];
            ballDir[0] = _numbersRecord[9];
            ballDir[1] = _numbersRecord[10];
            _uHealth[0] = _numbersRecord[0];
            _gold = _numbersRecord[23];
            _cycle = _numbersRecord[8];
            CONST_MSG0[7] = _numbersRecord[24];
            CONST_MSG0[8] = _numbersRecord[25];
            bestC[1] = _numbersRecord[26];
            _newRecord = false;
            // Only a stored 1 reads as true; any other value gives false.
            if (_numbersRecord[27] == 1) {
                _newRecord = true;
            }

            _showRemaining = false;
            if (_numbersRecord[28] == 1) {
                _showRemaining = true;
            }

            _joystickConfig = false;
            if (_numbersRecord[29] == 1) {
                _joystickConfig = true;
            }

            _maxHealth = _numbersRecord[30];
            _score = _numbersRecord[31];
            _killCount = _numbersRecord[32];
            bestS[0] = _numbersRecord[33];
            bestS[1] = _numbersRecord[34];
            bestS[2] = _numbersRecord[35];

            try {
                store.closeRecordStore();
            } catch(Exception closeError) {}

        }
    }

    private void resetSave()
    {
        _uHealth[0] = 1000;
        midStart[0] = 1000;
        midStart[1] = 1000;
        midStart[2] = 1000;
        bestT[0] = 1;
        bestC[0] = 0;
        bestC[1] = 0;
        _level = 0;
        CONST_MSG[0] = 0;
        CONST_MSG[1] = 0;
        CONST_MSG[2] = 0;
        int slot = 11;

        while (slot < 20) {
            _upgrades[slot - 11] = 0;
            ++slot;
        }

        CONST_MSG0[0] = 0;
        bestT[1] = 0;
        bestT[3] = 0;
        // _level and bestC[1] are zeroed above first, so this gives tabDelai[0] + 0 = 20. The
        // second term is capped at 10.
        CONST_MSG2[0] = tabDelai[_level] + (bestC[1] * 2 > 10 ? 10 : bestC[1] * 2);

        ballDir[0] = 5;
        ballDir[1] = 1;
        _gold = 0;
        _cycle = 0;
        CONST_MSG0[7] = 0;
        CONST_MSG0[8] = 0;
        _currentCombo = 0;
        _bestCombo = 0;
        _maxHealth = 0;
        _score = 0;
        _killCount = 0;
        bestS[0] = 0;
        bestS[1] = 0;
        bestS[2] = 0;
        _newRecord = true;
        _showRemaining = true;
        _joystickConfig = true;
        // Persists the defaults at once.
        writeSave();
    }

    private void writeSave()
    {
        byte[] data = new byte[144];
        _numbersRecord[0] = _uHealth[0];
        _numbersRecord[1] = midStart[1];
        _numbersRecord[2] = bestT[0];
        _numbersRecord[3] = bestC[0];
        _numbersRecord[4] = CONST_MSG[0];
        _numbersRecord[5] = CONST_MSG[1];
        _numbersRecord[6] = CONST_MSG[2];
        _numbersRecord[7] = bestT[3];
        _numbersRecord[8] = _cycle;
        _numbersRecord[9] = ballDir[0];
        _numbersRecord[10] = ballDir[1];

        int index;
        // Slots 11 to 19 hold _upgrades[0] to [8]. _upgrades[9] is never stored.
        for (index = 11; index < 20; ++index) {
            _numbersRecord[index] = _upgrades[index - 11];
        }

        _numbersRecord[20] = CONST_MSG0[0];
        _numbersRecord[21] = bestT[1];

        // A negative value is clamped in the field itself, not just in the stored copy.
        if (CONST_MSG2[0] < 0) {
            CONST_MSG2[0] = 0;
        }

        _numbersRecord[22] = CONST_MSG2[0];
        _numbersRecord[23] = _gold;

        _numbersRecord[24] = CONST_MSG0[7];
        _numbersRecord[25] = CONST_MSG0[8];
        _numbersRecord[26] = bestC[1];

        _numbersRecord[27] = 0;
        if (_newRecord) {
            _numbersRecord[27] = 1;
        }

        _numbersRecord[28] = 0;
        if (_showRemaining) {
            _numbersRecord[28] = 1;
        }

        _numbersRecord[29] = 0;
        if (_joystickConfig) {
            _numbersRecord[29] = 1;
        }

        _numbersRecord[30] = _maxHealth;
        _numbersRecord[31] = _score;
        _numbersRecord[32] = _killCount;
        _numbersRecord[33] = bestS[0];
        _numbersRecord[34] = bestS[1];
        _numbersRecord[35] = bestS[2];

        for (index = 0; index < 36; ++index) {
            writeInt(index * 4,data,_numbersRecord[index]);
        }

        try {
            // The store is opened without create, so nothing is written if it is missing. Every
            // failure is swallowed.
            RecordStore store = RecordStore.openRecordStore("dataHulk",false);
            store.setRecord(1,data,0,data.length);
            store.closeRecordStore();
        } catch(Exception saveError) {}
    }

    private void assignUnitKind(int unit)
    {
        int roll;
        // Thresholds on the roll: 0 gives 40, 1 gives 41, 2 to 21 give 42, 22 to 36 give 43, 37 to
        // 41 give 44, and anything higher gives 0. The result goes to the slot in _actor, so
        // _actor must point at the unit first.
        if ((roll = randomInRange(0,60)) < 1) {
            _uAction[_actor] = 40;
        } else if (roll < 2) {
            _uAction[_actor] = 41;
        } else if (roll < 22) {
            _uAction[_actor] = 42;
        } else if (roll < 37) {
            _uAction[_actor] = 43;
        } else if (roll < 42) {
            _uAction[_actor] = 44;
        } else {
            _uAction[_actor] = 0;
        }
    }

    /**
     * Starts a unit in timer 10 with 30 frames and health 0.
     */
    private void spawnUnit(int unit, int action, int x, int y)
    {
        _uAction[unit] = action;
        _uX[unit] = x;
        _uY[unit] = y;
        _uTimer[unit] = 10;
        _uFlash[unit] = 30;
        _uOX[unit] = 0;
        sprs[unit] = 10;
        _uR[unit] = 7;
        richMin[unit] = 0;
        _uH[unit] = 0;
        _uFrame2[unit] = 1;
        richMax[unit] = 0;
        _uHealth[unit] = 0;
    }

    /**
     * Marks a slot free, with -1 fields and action 0. _uHealth is left as it is.
     */
    private void clearUnit(int unit)
    {
        _uAction[unit] = 0;
        _uX[unit] = -1;
        _uY[unit] = -1;
        _uTimer[unit] = -1;
        _uFlash[unit] = -1;
        _uOX[unit] = -1;
        sprs[unit] = -1;
        _uR[unit] = -1;
        richMin[unit] = -1;
        _uH[unit] = -1;
        _uFrame2[unit] = -1;
        richMax[unit] = 0;
    }

    private void configureUnit(int unit)
    {
        // Selects rows 0 to 5 of levelRanges for kinds 31 to 36. Other kinds do not read it.
        int rangeIndex = _uAction[unit] - 31;
        int[] difficulty = new int[2];

        // Outside mode 10, difficulty[1] is 0, so health is the base value plus 10%.
        if (_mode == 10) {
            difficulty[0] = _level;
            difficulty[1] = bestC[1];
        } else {
            if (_cycle > 5) {
                difficulty[0] = 5;
            } else {
                difficulty[0] = _level;
            }

            difficulty[1] = 0;
        }

        richMax[unit] = 0;
        switch (_uAction[unit]) {
            case 10:
                // Half the richTable entry for _level % 6, e.g. 1300 on level 0.
                _uX[unit] = richTable[_level % 6] / 2;
                _uY[unit] = 76;
                _uTimer[unit] = 10;
                _uFlash[unit] = 0;
                _uOX[unit] = 1;
                sprs[unit] = 0;
                _uR[unit] = 21;
                richMin[unit] = 0;
                _uH[unit] = 1;
                _uFrame2[unit] = 0;
                break;
            case 20:
                _uX[unit] = _uX[0] + 70;
                _uY[unit] = 76;
                _uTimer[unit] = 951;
                _uFlash[unit] = 10;
                _uOX[unit] = 1;
                sprs[unit] = 0;
                _uR[unit] = 21;
                richMin[unit] = 0;
                _uH[unit] = 1;
                _uFrame2[unit] = 0;
                // Kind 20 with difficulty[1] of 3 gets 1600 + 3*1600/3 = 3200.
                _uHealth[unit] = levelRanges[6][0] + difficulty[1] * levelRanges[6][0] / 3;
                break;
            case 21:
                _imgNamesb[13] = -55;
                _uX[unit] = _xScroll + _imgNamesb[13];
                _uY[unit] = 86;
                _uTimer[unit] = 953;
                _uFlash[unit] = 10;
                _uOX[unit] = 1;
                sprs[unit] = 0;
                _uR[unit] = 28;
                richMin[unit] = 0;
                _uH[unit] = 1;
                _uFrame2[unit] = 0;
                _uHealth[unit] = levelRanges[6][1] + difficulty[1] * levelRanges[6][1] / 2;
                break;
            case 31:
            case 32:
            case 33:
                _uX[unit] = _uX[0] + 70 - randomInRange(0,30);
                _uY[unit] = 86 - randomInRange(0,40);
                _uTimer[unit] = 14;
                _uFlash[unit] = 100;
                _uOX[unit] = 1;
                sprs[unit] = -15;
                _uR[unit] = 9;
                richMin[unit] = 0;
                _uH[unit] = 1;
                _uFrame2[unit] = 0;
                // The base comes from column 0 and is scaled by column 2. Kind 31 with
                // difficulty[1] of 3 gets (60 + 3*60)*110/100 = 264.
                _uHealth[unit] = (levelRanges[rangeIndex][0] + difficulty[1] * levelRanges[rangeIndex][2]) * 110 / 100;
                break;
            case 34:
            case 35:
            case 36:
                _uX[unit] = _uX[0] + 70 - randomInRange(0,30);
                _uY[unit] = 86 - randomInRange(0,40);
                _uTimer[unit] = 12;
                _uFlash[unit] = randomInRange(0,10);
                _uOX[unit] = 1;
                sprs[unit] = 0;
                _uR[unit] = 11;
                richMin[unit] = 0;
                _uH[unit] = 1;
                _uFrame2[unit] = 0;
                // The base comes from column 1. Kind 36 with difficulty[1] of 1 gets (300 +
                // 200)*110/100 = 550.
                _uHealth[unit] = (levelRanges[rangeIndex][1] + difficulty[1] * levelRanges[rangeIndex][2]) * 110 / 100;
                break;
            default:
                _uX[unit] = -1;
                _uY[unit] = -1;
                _uTimer[unit] = -1;
                _uFlash[unit] = -1;
                _uOX[unit] = -1;
                sprs[unit] = -1;
                _uR[unit] = -1;
                richMin[unit] = -1;
                _uH[unit] = -1;
                _uFrame2[unit] = -1;
                break;
        }

        // A product that overflowed to a negative value is replaced by 30000.
        if (_uHealth[unit] < 0) {
            _uHealth[unit] = 30000;
        }

    }

    private int pickSpawnKind()
    {
        int active = 0;
        int unit = 1;

        while (unit < _reloadLimit) {
            if (_uAction[unit] != 0) {
                ++active;
            }
            ++unit;
        }

        // Counts occupied slots 1 to _reloadLimit-1. In mode 20, or in mode 10 on levels where
        // _level % 3 is not 2, nothing spawns once the count exceeds CONST_MSG2[0]. Otherwise the
        // kind follows the level, starting at 31 on level 0.
        if ((_mode == 10 && _level % 3 != 2 || _mode == 20) && CONST_MSG2[0] < active) {
            return 0;
        }
        return 31 + _level;
    }

    private void computeStats()
    {
        _imgNames[10] = 0;
        // Each stat grows linearly with its upgrade level, e.g. _upgrades[3] = 2 gives 60.
        _imgNames[3] = _upgrades[3] * 10 + 40;
        _imgNames[4] = _upgrades[4] * 12 + 60;
        _imgNames[5] = _upgrades[5] * 25 + 80;
        _imgNames[6] = (_upgrades[6] * 15 + 30) / 2;
        _imgNames[7] = _upgrades[7] * 25 + 35;
        _imgNames[8] = (bestT[0] << 1) + 10;
        _imgNames[9] = _imgNames[4] / 2;

        // _imgNames[10] totals stats 3 to 6.
        for (int i = 3; i < 7; i++) {
            _imgNames[10] += _imgNames[i];
        }

        // _upgrades[8] is rebuilt as the sum of _upgrades[1] to [7], replacing the loaded value.
        _upgrades[9] = 1;
        _upgrades[8] = 0;
        _upgrades[9] = 1;

        // Slot 9 serves as the loop index, slot 8 collects the sum of slots 1 to 7
        while (_upgrades[9] < 8) {
            _upgrades[8] += _upgrades[_upgrades[9]];
            ++_upgrades[9];
        }

    }

    private void setupStage()
    {
        if (bestT[0] < 50) {
            // bestT[0] must be at least 1 here. From 50 on, the goal is fixed at 9999.
            bestT[2] = stageGoals[bestT[0] - 1];
        } else {
            bestT[2] = 9999;
        }

        // Adds 200 per upgrade level, so level 3 gives 1600.
        midStart[0] = 1000 + _upgrades[1] * 200;
        midStart[2] = 1000 + _upgrades[2] * 200;
        computeStats();
    }

    // Breaks the text into lines that fit the given width, stores them in _tmp separated by '&'
    // and pads the last page with empty lines; returns the number of non-empty lines.
    private int wrapTextLines(String text, boolean indent, int maxWidth)
    {
        int lineCount = 0;
        int pos = -1;
        int width = maxWidth;
        // Pages hold 16 lines in state 6 and 7 otherwise.
        int linesPerPage = 7;
        int finished = 0;
        if (_state == 16) {
            linesPerPage = 7;
        }

        if (_state == 6) {
            linesPerPage = 16;
        }

        String source;
        // The text must contain '&' as a separate word to end it. The trailing space lets indexOf
        // find the last word.
        if (indent) {
            source = "  " + text + " ";
        } else {
            source = text + " ";
        }

        _tmp = "";

        do {
            int line = 0;

            while (line < linesPerPage) {
                String current = "";

                while (true) {
                    int wordStart = pos;
                    ++pos;
                    String word;
                    // pos is left on the space after the word, so the next ++pos skips it.
                    if ((word = source.substring(pos,pos = source.indexOf(' ',pos))).equals("&")) {
                        finished = 1;
                        break;
                    }

                    // Uses the system face, plain style and small size.
                    if (Font.getFont(0,0,8).stringWidth(current + word) > width) {
                        // Rewinds so the word that did not fit starts the next line. Every word
                        // must fit within maxWidth on its own.
                        pos = wordStart;
                        break;
                    }

                    current = current + word + " ";
                }

                if (!current.equals("")) {
                    ++lineCount;
                }

                _tmp = _tmp + current + "&";

                if (finished == 0) {
                    ++line;
                    continue;
                }

                // Pads by the non-empty count. 9 lines at 7 per page adds 5 blanks, and an exact
                // multiple adds a whole blank page.
                for (int pad = 0; pad < linesPerPage - lineCount % linesPerPage; ++pad) {
                    _tmp = _tmp + " &";
                }

                break;
            }
        } while (finished == 0);

        return lineCount;
    }

    private void stopSound() {
        try
        {
            if (_currentSound != -1) {
                if (_sounds[_currentSound] != null) {
                    _sounds[_currentSound].stop();
                }
            }
        }
        catch (Exception e) {}

        // Cleared even if stop throws, so -1 marks no tracked sound after this call.
        _currentSound = -1;
    }
}
