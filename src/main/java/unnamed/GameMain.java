/*
 * Static service hub for a MIDP game. It provides fixed-point math with 4096 as one unit or one
 * full turn, backed by tables read from "/math.raw". It also covers big-endian byte packing used
 * by the single-record RMS saves, localized string tables with placeholder formatting and cached
 * line wrapping, a two-slot multi-tap text entry, cached asset loaders, three small object pools,
 * MIDI players, and a front end to CommunityClient. Everything lives in static fields shared
 * across calls, so order matters: init before any community request (its instance receives the
 * callbacks), setRenderTarget before drawing, loadMathTables before sin, cos, arcCos or sqrt,
 * allocResources before the load methods, initPools before acquiring, and resetTextBuffers before
 * allocTextInput. Community requests only set a status to 1; the callback methods near the end
 * later move it to a result code that callers poll.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main game engine class providing utilities, rendering primitives, math, I/O, and communication services.
 * Central hub for the entire framework.
 */
public final class GameMain
{
    /** Reference to the running MIDlet. */
    public static MIDlet midlet;
    /** Reference to the game canvas for rendering and input. */
    public static GameCanvas canvas;
    /** Singleton instance of the GameMain engine. */
    private static GameMain instance = null;

    /** Scratch buffer; findInTable stores the row and column of a match in the first two entries. */
    public static final int[] indexPair = { 0, 0, 0 };

    /** Length of the options data buffer in bytes. */
    private static int optionsLength = 0;
    /**
     * Working option bytes, one longer than optionsLength; saveOptions writes the language into
     * that last byte and loadOptions reads it back from there.
     */
    private static byte[] optionsData = null;
    /**
     * Default option bytes kept from initOptionsBuffer so copyOptions can restore them at any
     * time.
     */
    private static byte[] optionsSource = null;

    /**
     * Axis vectors at fixed-point scale, where 4096 stands for one unit, the same scale blendColor
     * weights and normalize2D results use.
     */
    private static final FixedVector origin = new FixedVector(0, 0, 0);
    private static final FixedVector normalPosX = new FixedVector(4096, 0, 0);
    public static final FixedVector unitY = new FixedVector(0, 4096, 0);
    public static final FixedVector unitZ = new FixedVector(0, 0, 4096);
    private static final FixedVector normalNegX = new FixedVector(-4096, 0, 0);
    private static final FixedVector normalNegY = new FixedVector(0, -4096, 0);
    public static final FixedVector negUnitZ = new FixedVector(0, 0, -4096);

    /**
     * One generator shared by nextRandom, randomIndex and randomRange.
     */
    private static final Random rng = new Random();

    /**
     * Scratch headings reused by each segmentDistanceSq call, so that method allocates nothing but
     * its inputs must not be these same objects.
     */
    private static final Heading[] vecBuf = {
        new Heading(), new Heading(), new Heading()
    };

    /**
     * First quadrant of sine filled by loadMathTables; sin mirrors it for the other three
     * quadrants and reads indices 0 to 1024, so it needs at least 1025 entries.
     */
    private static short[] sineTable = null;
    /**
     * Arc cosine table filled by loadMathTables and read by arcCos at indices 0 to 2048.
     */
    private static short[] acosTable = null;

    /**
     * Unsigned byte values read by loadMathTables; sqrt indexes it from 0 to 255.
     */
    private static int[] sqrtTable = null;
    /**
     * Drawing target set by setRenderTarget; every draw helper here paints through it and fails
     * while it is still null.
     */
    public static Graphics g = null;

    public static int canvasScreenWidth = 0;
    public static int canvasScreenHeight = 0;

    /**
     * Canvas flushed by drawSplash; the loading bar and centered bar flush the canvas given to
     * init instead.
     */
    public static GameCanvas currentCanvas = null;

    /**
     * Time the last frameLimit returned, or -1 before its first call, which makes that first call
     * sleep the full step.
     */
    private static long frameTimer = -1L;

    public static boolean showFPS = false;
    /**
     * Start of the current one-second counting window in updateFps, or -1 before the first frame.
     */
    private static long fpsTicks = -1L;
    private static int frameCount = 0;
    private static int fps = 0;

    /**
     * Colour of the shadowed text, the same value updateFps sets before drawing the counter.
     */
    private static int textColor = -65536;
    /**
     * Fill colour behind splash images.
     */
    private static int background = -1;

    /**
     * Language files indexed by the language byte, in the same order as the EN to ES constants
     * below.
     */
    private static final String[] fileLanguages = { "/english.raw", "/french.raw", "/italian.raw", "/german.raw", "/spanish.raw" };

    /**
     * Per-string cache of wrapped lines built by splitStrings; setLanguage clears its entries so
     * lines are rewrapped in the new language.
     */
    private static String[][] allStrings = null;
    /**
     * Current language's string table, indexed by string id; filled by setLanguage.
     */
    public static String[] strings = null;
    /**
     * For string ids 3 to 13, the string object last wrapped, so splitStrings can tell when one of
     * those entries has been replaced.
     */
    private static String[] oldStrings = null;
    /**
     * Argument array shared by the formatString overloads; substituteArgs always sees all four
     * entries, so slots a call does not set keep values from earlier calls.
     */
    private static String[] strBuffer = new String[4];
    public static byte language = 0;
    /**
     * Text and remaining milliseconds for the red banner; showBanner sets 1000 and drawBanner
     * takes 50 per call.
     */
    private static String labelStr = "";
    private static int labelTimer = 0;

    static
    {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Runtime.getRuntime().freeMemory();
    }

    // Slots of a text input state array
    private static final int INS = 0;   // in use
    private static final int CUR = 1;   // cursor position
    private static final int BLC = 2;   // cursor visible (blinks)
    private static final int REP = 3;   // blink timer
    private static final int STO = 4;   // last key pressed
    private static final int GLY = 5;   // character index within the key's letters
    private static final int PEN = 6;   // pending character timer
    private static final int CSE = 7;   // upper case
    private static final int MAXW = 8;  // maximum length
    private static final int NUM = 9;   // input mode
    private static final int WBO = 10;  // border color
    private static final int WBL = 11;  // cursor color
    private static final int TXO = 12;  // first visible character
    /**
     * Number of slots in each text input state array.
     */
    private static final int TCOUNT = 13;
    /**
     * NUM value that makes keys 2 to 9 type digits instead of cycling letters.
     */
    private static final int NUMBERSMODE = 1;
    /**
     * Number of text inputs that can be allocated at once.
     */
    private static final int MAXTEXTS = 2;
    private static int[][] txin = new int[MAXTEXTS][TCOUNT];
    /**
     * Text of each input slot; resetTextBuffers must create these before allocTextInput uses them.
     */
    private static StringBuffer[] tbuf = new StringBuffer[MAXTEXTS];
    /**
     * Letters for keys 2 to 9 in tap order; each ends with its own digit, so one more tap than the
     * letters reaches the digit.
     */
    private static final String[] keyChars = {"abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    /**
     * Smallest margin, in pixels, drawLoadingProgress keeps around the filled bar.
     */
    private static final int FONT_HEIGHT = 4;
    /**
     * Value returned by none().
     */
    private static final int NULL = -1;

    /**
     * Number of loading steps drawn so far; each drawLoadingProgress call adds one and every step
     * fills another tenth of the bar.
     */
    public static int load = 0;

    /**
     * Language indices matching fileLanguages and the codes returned by languageCode.
     */
    private static final int EN = 0;
    private static final int FR = 1;
    private static final int IT = 2;
    private static final int DE = 3;
    private static final int ES = 4;
    /**
     * Exact values of the OPERATORCOMMUNITY property that enable community features; the matched
     * position becomes operatorIndex and picks the row of battList.
     */
    private static final String[] operatorFilterString =
    {
        "SPR", "NXT", "CNG", "IPC"
    };

    /**
     * One row per entry of operatorFilterString. Column 0 feeds canPlay, 1 is the string id of the
     * operator label, 2 and 3 are returned by getOperatorCoins and getOperatorLimit, 4 by
     * getOperatorLimitMs, and 5 feeds hasOperatorFlag.
     */
    private static final int[][] battList =
    {
        {
            1, 97, 10, 9, 23, 0
        },
        {
            1, 98, 10, 9, 24, 0
        },
        {
            1, 96, 10, 4, 26, 1
        },
        {
            0, 99, 5, 9, 25, 1
        }
    };
    /**
     * Row of battList for the configured operator, or -1 when none matched, in which case every
     * community request returns at once.
     */
    private static int operatorIndex = -1;
    /**
     * Community name, persisted together with scoreId in the "communityData" record.
     */
    private static String communityData = null;
    /**
     * Created only by loadUnityConfig once an operator has matched.
     */
    private static CommunityClient communityClient;

    private static int unityDeployed = 0;

    /**
     * Set by requestExit or by onErrorCode with any code other than -40; polled through
     * isExitRequested.
     */
    private static boolean closeGame = false;
    /**
     * Request states: a start method sets 1, then a callback below sets a result code; 0 means
     * nothing has been started.
     */
    private static int communityStatus = 0;
    private static int loginStatus = 0;
    private static int syncStatus = 0;
    private static int itemStatus = 0;
    private static int checkStatus = 0;
    private static Vector catalog = null;
    private static int scoreStatus = 0;
    /**
     * URL handed over by onCommunityResponse.
     */
    private static String pendingUrl = null;
    /**
     * Stored in the first four bytes of the "communityData" record.
     */
    private static int scoreId = 0;
    private static int scoreValue = 0;
    /**
     * String id drawn by updateBanner; resetBanner sets 255 and setSoundChannel chooses 255 to
     * 257.
     */
    private static int messageTimer = 0;
    private static int messageIndex = 255;

    // FRAMEWORK FUNCTIONS
    ////////////////////////////////////////////////////////////////////////////

    public static void fillIndexBuffer(int value)
    {
        for (int i = 0; i < indexPair.length; i++)
        {
            indexPair[i] = value;
        }
    }

    /**
     * Only the first call takes effect; later calls keep the first MIDlet and canvas. The created
     * instance is the object passed to CommunityClient to receive callbacks.
     */
    public static final void init(MIDlet midlet, GameCanvas canvas)
    {
        if (instance == null)
        {
            GameMain.midlet = midlet;
            GameMain.canvas = canvas;
            instance = new GameMain();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static int writeInt(byte[] array, int offset, int value)
    {
        array[offset] = (byte) ((value & 0xFF000000) >> 24);
        array[++offset] = (byte) ((value & 0x00FF0000) >> 16);
        array[++offset] = (byte) ((value & 0x0000FF00) >> 8);
        array[++offset] = (byte) (value & 0x000000FF);
        return ++offset;
    }

    /**
     * Inverse of writeInt. Each byte is masked with 0xFF before shifting so negative bytes do not
     * sign-extend; bytes FF 00 00 01 give 0xFF000001.
     */
    public static int readInt(byte[] array, int offset)
    {
        return (int) ((array[offset++] & 0x000000FF) << 24)
                | (int) ((array[offset++] & 0x000000FF) << 16)
                | (int) ((array[offset++] & 0x000000FF) << 8)
                | (int) ((array[offset++] & 0x000000FF));
    }

    /**
     * Stores the low 16 bits big-endian and returns the offset after them.
     */
    public static final int writeShort(byte[] array, int offset, int value)
    {
        array[offset] = (byte) ((value & 0xFF00) >> 8);
        array[offset + 1] = (byte) (value & 0x00FF);
        return offset + 2;
    }

    /**
     * The short cast sign-extends, so bytes FF FE read back as -2.
     */
    public static final short readShort(byte[] array, int offset)
    {
        return (short) (((array[offset] & 0xFF) << 8) | (array[offset + 1] & 0xFF));
    }

    ////////////////////////////////////////////////////////////////////////////
    private static int indexOf(int[] array, int value)
    {
        int index = -1;

        for (int i = 0; i < array.length; i++)
        {
            if (value == array[i])
            {
                index = i;
                break;
            }
        }
        return index;
    }

    public static boolean contains(int[] array, int value)
    {
        return (indexOf(array, value) != -1);
    }

    /**
     * Scans rows in order, skipping null rows, and stops at the first match. On a miss both
     * outputs become -1; only the first two entries of position are written.
     */
    private static void findInTable(int[][] array, int value, int[] position)
    {
        for (int x = 0; x < array.length; x++)
        {
            if (array[x] != null)
            {
                for (int y = 0; y < array[x].length; y++)
                {
                    if (value == array[x][y])
                    {
                        position[0] = x;
                        position[1] = y;
                        return;
                    }
                }
            }
        }
        position[0] = -1;
        position[1] = -1;
    }

    /**
     * Leaves the row and column of the first match in indexPair, so a caller can read them right
     * after a true result.
     */
    public static boolean tableContains(int[][] table, int value)
    {
        findInTable(table, value, indexPair);
        return (indexPair[0] != -1 && indexPair[1] != -1);
    }

    ////////////////////////////////////////////////////////////////////////////
    public static InputStream openResource(String filename)
    {
        return "".getClass().getResourceAsStream(filename);
    }

    /**
     * Overwrites the character at index when it exists, otherwise appends, so any index at or past
     * the end writes at the end.
     */
    private static void putChar(StringBuffer sb, int index, char value)
    {
        if (index < sb.length())
        {
            sb.setCharAt(index, value);
        } else
        {
            sb.append(value);
        }
    }

    /**
     * Only ASCII letters change case; digits, '_' and other characters are left as they are.
     */
    private static void setCase(StringBuffer sb, int index, boolean upper)
    {
        char value = sb.charAt(index);
        if (value >= 'a' && value <= 'z' && upper)
        {
            value = (char) ('A' + value - 'a');
        } else
        {
            if (value >= 'A' && value <= 'Z' && !upper)
            {
                value = (char) ('a' + value - 'A');
            }
        }
        sb.setCharAt(index, value);
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (Exception e)
        {
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void initOptionsBuffer(int length, byte[] optionsOffline)
    {
        optionsSource = optionsOffline;
        optionsLength = length;
        optionsData = new byte[optionsLength + 1];
        copyOptions();
    }

    /**
     * Restores the defaults over the first optionsLength bytes; the trailing language byte is not
     * touched.
     */
    public static void copyOptions()
    {
        System.arraycopy(optionsSource, 0, optionsData, 0, optionsLength);
    }

    /**
     * Puts the current language in the trailing byte first, so a later loadOptions can restore it.
     * Returns saveRecord's code: 0 on success, 1 when the store is full, 3 for other store errors.
     */
    public static int saveOptions()
    {
        optionsData[optionsLength] = language;
        return saveRecord(optionsData, "options");
    }

    /**
     * Replaces the whole working buffer with the stored record, so that record must be longer than
     * optionsLength. A stored language different from the current one reloads the string table.
     * Returns false and keeps the current bytes when nothing is stored.
     */
    public static boolean loadOptions()
    {
        byte[] buffer = null;
        if ((buffer = loadRecord("options")) != null)
        {
            optionsData = buffer;
            if (language != optionsData[optionsLength])
            {
                setLanguage(optionsData[optionsLength]);
                language = (byte) optionsData[optionsLength];
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the byte as unsigned, so a stored -1 comes back as 255.
     */
    public static final int getOption(int index)
    {
        return (int) (0x000000FF & optionsData[index]);
    }

    public static final void setOption(int index, int value)
    {
        optionsData[index] = (byte) (value);
    }

    /**
     * Any nonzero value becomes 0, and 0 becomes 1.
     */
    public static void toggleOption(int optionIndex)
    {
        optionsData[optionIndex] = (optionsData[optionIndex] == 0) ? (byte) 1 : (byte) 0;
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void loadMathTables()
    {
        // The file holds three blocks in order, each a 16-bit length followed by that many
        // entries: arc cosine shorts, sine shorts, then single unsigned bytes for sqrtTable. The
        // order of reads must match the file.
        InputStream is = GameMain.openResource("/math.raw");
        DataInputStream stream = new DataInputStream(is);
        // Reading stops at the first failure and the exception is swallowed; tables not yet
        // reached stay as they were, and a short file leaves one partly filled.
        try
        {
            int acosLength = stream.readShort();
            acosTable = new short[acosLength];
            for (int i = 0; i < acosLength; i++)
            {
                acosTable[i] = stream.readShort();
            }
            int sineLength = stream.readShort();
            sineTable = new short[sineLength];
            for (int i = 0; i < sineLength; i++)
            {
                sineTable[i] = stream.readShort();
            }
            int sqrtLength = stream.readShort();
            sqrtTable = new int[sqrtLength];
            for (int i = 0; i < sqrtLength; i++)
            {
                // read() returns the next byte as 0 to 255, which is why this table holds ints.
                sqrtTable[i] = stream.read();
            }
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                stream.close();
                is.close();
            } catch (Exception ex)
            {
            }
        }
    }

    public static final int sign(int value)
    {
        if (value > 0)
        {
            return 1;
        } else if (value < 0)
        {
            return -1;
        }
        return 0;
    }

    /**
     * Folds any int into 0 to maxValue-1 with wrapAngle. With maxValue 10, nextInt 27 gives 7 and
     * -7 gives 3, because (9 - -7) / 10 = 1 and -7 + 10 = 3.
     */
    public static final int randomBelow(Random at, int maxValue)
    {
        return wrapAngle(at.nextInt(), 0, maxValue - 1);
    }

    public static final int nextRandom()
    {
        return rng.nextInt();
    }

    public static final int randomIndex(int maxValue)
    {
        return randomBelow(GameMain.rng, maxValue);
    }

    /**
     * Both ends are included: randomRange(3, 5) draws randomIndex(3), giving 0 to 2, and adds 3.
     */
    public static final int randomRange(int minValue, int maxValue)
    {
        return minValue + randomIndex(maxValue - minValue + 1);
    }

    public static final int clamp(int value, int minValue, int maxValue)
    {
        return Math.min(Math.max(value, minValue), maxValue);
    }

    /**
     * Values already in [lowerBound, upperBound] pass unchanged; others move by whole multiples of
     * the range width. For 0 to 9, 13 becomes 3, -1 becomes 9 because (9+1)/10 = 1, and -11
     * becomes 9 because 20/10 = 2.
     */
    public static int wrapAngle(int angle, int lowerBound, int upperBound)
    {
        int range;
        int result;
        if (angle > upperBound)
        {
            range = upperBound - lowerBound + 1;
            result = (angle - lowerBound) / range;
            angle -= result * range;
        } else if (angle < lowerBound)
        {
            range = upperBound - lowerBound + 1;
            result = (upperBound - angle) / range;
            angle += result * range;
        }
        return angle;
    }

    /**
     * Returns the shift wrapAngle would apply instead of the wrapped value, so wrapAngle(a, lo,
     * hi) equals a + wrapOffset(a, lo, hi).
     */
    public static int wrapOffset(int angle, int lowerBound, int upperBound)
    {
        int range, result, angleOffset = 0;
        range = upperBound - lowerBound + 1;
        if (angle > upperBound)
        {
            result = (angle - lowerBound) / range;
            angleOffset = -result * range;
        } else if (angle < lowerBound)
        {
            result = (upperBound - angle) / range;
            angleOffset = result * range;
        }
        return angleOffset;
    }

    private static int max3(int a, int b, int c)
    {
        return Math.max(a, Math.max(b, c));
    }

    public static final int max4(int a, int b, int c, int d)
    {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public static final int min4(int a, int b, int c, int d)
    {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    /**
     * Cheap length estimate. Shift binds looser than addition, so the whole sum is halved. For
     * (3,4): (3+4+4)>>1 = 5, which is exact; for (1,1) it gives 1 against a true 1.41.
     */
    public static final int approxLength2(int x, int y)
    {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        return ax + ay + Math.max(ax, ay) >> 1;
    }

    /**
     * Three-axis form of the same estimate: (1,2,2) gives (1+2+2+2)>>1 = 3, which matches the true
     * length.
     */
    private static int approxLength3(int x, int y, int z)
    {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int az = Math.abs(z);
        return ax + ay + az + max3(ax, ay, az) >> 1;
    }

    public static final int approxDistance(FixedVector a, FixedVector b)
    {
        return approxLength3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * Same estimate as approxLength3, computed on the vector's own components.
     */
    public static final int approxLength(FixedVector v)
    {
        int ax = Math.abs(v.x);
        int ay = Math.abs(v.y);
        int az = Math.abs(v.z);
        return ax + ay + az + max3(ax, ay, az) >> 1;
    }

    private static int maxAbs3(int x, int y, int z)
    {
        return max3(Math.abs(x), Math.abs(y), Math.abs(z));
    }

    public static final int chebyshev(int dx, int dy)
    {
        return Math.max(Math.abs(dx), Math.abs(dy));
    }

    public static final int chebyshevDiff(int ax, int ay, int bx, int by)
    {
        return chebyshev(ax - bx, ay - by);
    }

    /**
     * Sums the absolute values of the two given components of one vector.
     */
    public static final int manhattan(int ax, int bx)
    {
        return (int) (Math.abs(ax) + Math.abs(bx));
    }

    /**
     * Shifts by whole turns of 4096 until the value is at least min, then until it is at most max.
     * With a window narrower than 4096, a value can end up below min.
     */
    public static int normalizeAngle(int angle, int min, int max)
    {
        while (angle < min)
        {
            angle += 4096;
        }
        while (angle > max)
        {
            angle -= 4096;
        }
        return angle;
    }

    public static int arcCos(int l)
    {
        // Input is a cosine, -4096..4096, and the table holds its arc cosine, 2048 (half a turn)
        // down to 0; dividing by 4 maps the input to offsets -1024..1024, adding 1024 to 0..2048.
        l = clamp(l, -4096, 4096);
        // Arithmetic shift floors toward negative infinity, so -4096 maps to -1024 and -1 to -1
        // before the offset is added.
        int index = l >> 2;
        index += 1024;
        index = clamp(index, 0, acosTable.length);
        return acosTable[index];
    }

    /**
     * Angles use 4096 per turn and 1024 per quadrant. Quadrants 1 to 3 mirror or negate the
     * first-quadrant table; sin(3072) is -sineTable[1024], and sin(-1024) normalizes to 3072
     * first.
     */
    public static int sin(int i)
    {
        i = normalizeAngle(i, 0, 4095);
        int quadrant = i >> 10;
        switch (quadrant)
        {
            case 0:
                return sineTable[i];
            case 1:
                return sineTable[2048 - i];
            case 2:
                return -sineTable[i - 2048];
            case 3:
                return -sineTable[4096 - i];
            default:
                return 0;
        }
    }

    /**
     * A quarter-turn shift, so cos(0) reads sineTable[1024].
     */
    public static int cos(int i)
    {
        return sin(i + 1024);
    }

    /**
     * A negative s negates the result; zero or positive s keeps it.
     */
    public static final int signedArcCos(int i, int s)
    {
        if (s < 0)
        {
            return -arcCos(i);
        } else
        {
            return arcCos(i);
        }
    }

    /**
     * Squared distance from p to segment ab. proj = ap·ab; at or below 0 the nearest point is a,
     * at or above |ab|² it is b, otherwise the squared length of ap loses proj²/|ab|². For
     * a=(0,0), b=(10,0), p=(5,3): 34 - 2500/100 = 9. When a equals b, proj is 0 and no division
     * happens.
     */
    public static long segmentDistanceSq(Heading a, Heading b, Heading p)
    {
        Heading ab = vecBuf[0];
        Heading ap = vecBuf[1];
        Heading bp = vecBuf[2];
        ab.copyFrom(b);
        ab.subtract(a);
        ap.copyFrom(p);
        ap.subtract(a);
        bp.copyFrom(p);
        bp.subtract(b);
        long proj = ap.dot(ab);
        if (proj <= 0L)
        {
            return ap.dot(ap);
        }
        long abDist = ab.dot(ab);
        if (proj >= abDist)
        {
            return bp.dot(bp);
        }
        return ap.dot(ap) - (proj * proj) / abDist;
    }

    public static final int none()
    {
        return NULL;
    }

    /**
     * Picks a range by the magnitude of value, indexes sqrtTable with its top bits and rescales the
     * entry by a matching shift; every branch keeps the index within the table's 256-entry byte
     * range. Negative input returns -1.
     */
    public static int sqrt(int value)
    {
        if (value >= 65536)
        {
            if (value >= 0x1000000)
            {
                if (value >= 0x10000000)
                {
                    if (value >= 0x40000000)
                    {
                        // Here value lies between 2^30 and 2^31-1, so the index runs from 64 to
                        // 127.
                        return sqrtTable[(value >> 24)] << 8;
                    } else
                    {
                        return sqrtTable[(value >> 22)] << 7;
                    }
                } else if (value >= 0x4000000)
                {
                    return sqrtTable[(value >> 0x14)] << 6;
                } else
                {
                    return sqrtTable[(value >> 18)] << 5;
                }
            } else if (value >= 1048576)
            {
                if (value >= 4194304)
                {
                    return sqrtTable[(value >> 16)] << 4;
                } else
                {
                    return sqrtTable[(value >> 14)] << 3;
                }
            } else if (value >= 262144)
            {
                return sqrtTable[(value >> 12)] << 2;
            } else
            {
                return sqrtTable[(value >> 10)] << 1;
            }
        } else if (value >= 256)
        {
            if (value >= 0x1000)
            {
                if (value >= 16384)
                {
                    return sqrtTable[(value >> 8)];
                } else
                {
                    return sqrtTable[(value >> 6)] >> 1;
                }
            } else if (value >= 1024)
            {
                return sqrtTable[(value >> 4)] >> 2;
            } else
            {
                return sqrtTable[(value >> 2)] >> 3;
            }
        } else if (value >= 0)
        {
            // Small values index the table directly, and the entry is divided by 16.
            return sqrtTable[value] >> 4;
        }
        return -1;
    }

    public static final int chebyshevDistance(FixedVector a, FixedVector b)
    {
        return maxAbs3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * Squares the components in int arithmetic, which stays in range only for components up to
     * 46340; normalize2D prescales larger ones first.
     */
    private static int length2D(Heading a)
    {
        return (sqrt(a.x * a.x + a.y * a.y));
    }

    /**
     * Scales a 2D heading to length 4096. When the larger component exceeds 32767, both are first
     * rescaled so the larger becomes 4096, keeping the squares in int range. For (3000,4000) with
     * a measured length of 5000, the result is (2457, 3276).
     */
    public static void normalize2D(Heading a)
    {
        long max = GameMain.chebyshev(a.x, a.y);
        if (max > 32767L)
        {
            a.x = (int) (((long) a.x << 12) / max);
            a.y = (int) (((long) a.y << 12) / max);
        }
        int d = length2D(a);
        a.x = (a.x << 12) / d;
        a.y = (a.y << 12) / d;
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void setRenderTarget(Graphics g, int width, int height, GameCanvas canvas)
    {
        GameMain.g = g;
        GameMain.canvasScreenWidth = width;
        GameMain.canvasScreenHeight = height;
        GameMain.currentCanvas = canvas;
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void frameLimit()
    {
        long step = 45L;
        if (frameTimer != -1L)
        {
            long elapsed = (System.currentTimeMillis() - frameTimer);
            step -= elapsed;
            if (step < 5L)
            {
                step = 5L;
            }
        }
        GameMain.sleep(step);
        frameTimer = System.currentTimeMillis();
    }

    /**
     * value2 is the weight of value0 on the 4096 scale: 4096 gives value0, 0 gives value1. Red 255
     * against 0 at 2048 gives (2048*255)>>12 = 127. Alpha is always set to 255.
     */
    public static int blendColor(int value0, int value1, int value2)
    {
        int a = redOf(value0);
        int j = greenOf(value0);
        int k = blueOf(value0);
        a = (value2 * a + (4096 - value2) * redOf(value1)) >> 12;
        j = (value2 * j + (4096 - value2) * greenOf(value1)) >> 12;
        k = (value2 * k + (4096 - value2) * blueOf(value1)) >> 12;
        return packArgb(255, a, j, k);
    }

    /**
     * Counts frames in windows of at least one second; fps shows the count of the last finished
     * window. When shown, the counter is drawn right-aligned at the top edge, and the shared text
     * colour is left set to red.
     */
    public static void updateFps()
    {
        frameCount++;

        long ct = System.currentTimeMillis();

        if (fpsTicks < 0L)
        {
            fpsTicks = ct;
        } else if ((ct - fpsTicks) >= 1000L)
        {
            fps = frameCount;
            fpsTicks = ct;
            frameCount = 0;
        }

        if (showFPS)
        {
            setTextColor(0xFFFF0000);
            drawTextShadow(canvasScreenWidth, -1, "Fps " + fps, Graphics.TOP | Graphics.RIGHT);

        }
    }

    public static void setTextColor(int color)
    {
        textColor = color;
    }

    public static void drawText(int x, int y, String str)
    {
        drawTextShadow(x, y, str, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Resets the clip to the full screen, then draws a black copy one pixel down and right before
     * the coloured text so the text sits on its shadow.
     */
    private static void drawTextShadow(int x, int y, String str, int anchor)
    {
        g.setClip(0, 0, canvasScreenWidth, canvasScreenHeight);
        g.setColor(0xFF000000);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    public static void showSplash(int sprite)
    {
        // Uses the cached image for this id, loading it on first use.
        drawSplash(loadImage(sprite));
    }

    private static void drawSplash(Image img)
    {
        g.setColor(background);
        g.fillRect(0, 0, canvasScreenWidth, canvasScreenHeight);
        // Centers the image; an odd leftover pixel goes to the right or bottom because the shift
        // floors.
        g.drawImage(img, (canvasScreenWidth - img.getWidth()) >> 1, (canvasScreenHeight - img.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        currentCanvas.flushGraphics();
    }

    private static int redOf(int color)
    {
        return ((color & 0x00FF0000) >> 0x10);
    }

    private static int greenOf(int color)
    {
        return ((color & 0x0000FF00) >> 0x08);
    }

    private static int blueOf(int color)
    {
        return (color & 0x000000FF);
    }

    /**
     * Components must already be 0 to 255; nothing is masked, so a larger value would spill into
     * the neighbouring channel.
     */
    private static int packArgb(int a, int r, int g, int b)
    {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    ////////////////////////////////////////////////////////////////////////////
    public static int saveRecord(byte[] buffer, String recordName)
    {
        int error = 0;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (re.numRecords() == 0)
            {
                rs.addRecord(buffer, 0, buffer.length);
            } else
            {
                rs.setRecord(re.nextRecordId(), buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
            rs = null;
        } catch (RecordStoreFullException e)
        {
            error = 1; // RMS_FULL
        } catch (RecordStoreException e)
        {
            error = 3; // RMS_ERROR
        } finally
        {
            try
            {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e)
            {
            }
        }
        return error;
    }

    ////////////////////////////////////////////////////////////////////////////
    private static byte[] loadRecord(String recordName)
    {
        byte[] buffer = null;
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore(recordName, false);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (re.numRecords() == 1)
            {
                buffer = rs.getRecord(re.nextRecordId());
            }

            rs.closeRecordStore();
            rs = null;
        } catch (RecordStoreNotFoundException e)
        {
            buffer = null; // NO_SAVED_GAME
        } catch (RecordStoreException e)
        {
            buffer = null; // RMS_ERROR
        } finally
        {
            try
            {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e)
            {
            }
        }
        return buffer;
    }

    /**
     * Reads into the caller's buffer, which must be large enough for the record. Returns 0, 2 when
     * the store does not exist or does not hold exactly one record, or 3 on another store error.
     */
    public static final int readRecord(byte[] buffer, String recordName)
    {
        int error = 0;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, false);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (re.numRecords() == 1)
            {
                rs.getRecord(re.nextRecordId(), buffer, 0);
            } else
            {
                error = 2; // NO_SAVED_GAME
            }

            rs.closeRecordStore();
            rs = null;
        } catch (RecordStoreNotFoundException e)
        {
            error = 2; // NO_SAVED_GAME
        } catch (RecordStoreException e)
        {
            error = 3; // RMS_ERROR
        } finally
        {
            try
            {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e)
            {
            }
        }
        return error;
    }

    ////////////////////////////////////////////////////////////////////////////
    public static final void reloadLanguage()
    {
        setLanguage(language);
    }

    /**
     * The language byte is set before the file is read, so it changes even if loading fails. The
     * file is a four-byte count followed by that many readUTF strings. The strings array is sized
     * only on the first load, so later files may not hold more entries. Afterwards the language
     * code is passed to the community client.
     */
    public static final void setLanguage(int l)
    {
        if (strings != null && l == language)
        {
            return;
        }
        language = (byte) l;
        InputStream is = GameMain.openResource(GameMain.fileLanguages[l]);
        DataInputStream stream = new DataInputStream(is);
        try
        {
            int stringsLength = stream.readInt();
            if (strings == null)
            {
                strings = new String[stringsLength];
            }
            if (allStrings == null)
            {
                allStrings = new String[stringsLength][];
            } else
            {
                for (int i = 0; i < allStrings.length; i++)
                {
                    allStrings[i] = null;
                }
            }
            if (oldStrings == null)
            {
                oldStrings = new String[11];
            }
            for (int i = 0; i < stringsLength; i++)
            {
                strings[i] = stream.readUTF();
            }
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                // Closing the data stream also closes the resource stream under it.
                stream.close();
            } catch (Exception ex)
            {
            }
        }
        applyLanguage();
    }

    /**
     * Returns cached wrapped lines for a string id, wrapping on first use. Ids 3 to 13 are also
     * rewrapped whenever their entry in strings is a different object from the one last wrapped.
     * The width is not part of the cache key, so later calls with another width get the lines
     * wrapped for the first one.
     */
    public static String[] splitStrings(int stringIndex, int width)
    {
        String[] finalStrings = allStrings[stringIndex];

        if (stringIndex >= 3 && stringIndex <= 13 && oldStrings[stringIndex - 3] != strings[stringIndex])
        {
            oldStrings[stringIndex - 3] = strings[stringIndex];
            finalStrings = null;
        }
        if (finalStrings == null)
        {
            finalStrings = TextRenderer.wrapText(strings[stringIndex], width);
            allStrings[stringIndex] = finalStrings;
        }
        return finalStrings;
    }

    /**
     * Counts characters of the decimal form, the minus sign included: -42 gives 3.
     */
    public static int digitCount(int number)
    {
        return (new StringBuffer().append("").append(number).toString().length());
    }

    private static String languageCode()
    {
        switch (GameMain.language)
        {
            case EN:
                return "EN";
            case FR:
                return "FR";
            case IT:
                return "IT";
            case DE:
                return "DE";
            case ES:
                return "ES";
        }
        return "EN";
    }

    /**
     * Replaces each "%n", n a single digit, with params[n-1], or with nothing when that entry is
     * null, and stops after params.length replacements. "Time %1:%2" with "05" and "30" becomes
     * "Time 05:30" and returns 2. The inserted text is scanned like the rest of the buffer.
     */
    private static final int substituteArgs(StringBuffer builder, String[] params)
    {
        int count = 0;
        int total = params.length;
        for (int i = 0; i < builder.length() - 1 && count < total; i++)
        {
            char c = builder.charAt(i);
            if (c == '%')
            {
                c = builder.charAt(i + 1);
                if (Character.isDigit(c))
                {
                    int where = builder.charAt(i + 1) - '0';
                    where--;
                    builder.deleteCharAt(i);
                    builder.deleteCharAt(i);
                    if (params[where] != null)
                    {
                        builder.insert(i, params[where]);
                    }
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Edits the caller's buffer in place; slots 2 and 3 of the shared argument array keep their
     * old values.
     */
    public static final void substituteTwo(StringBuffer x, String fstParam, String secParam)
    {
        strBuffer[0] = fstParam;
        strBuffer[1] = secParam;
        substituteArgs(x, strBuffer);
    }

    /**
     * Fills the placeholders of string id index with up to four arguments and returns a new
     * string; the table entry itself is left unchanged.
     */
    public static final String formatString(int index, String nA, String nB, String nC, String nD)
    {
        StringBuffer result = new StringBuffer(strings[index]);
        strBuffer[0] = nA;
        strBuffer[1] = nB;
        strBuffer[2] = nC;
        strBuffer[3] = nD;
        substituteArgs(result, strBuffer);
        return result.toString();
    }

    private static String formatString(int index, String nA, String nB, String nC)
    {
        StringBuffer result = new StringBuffer(strings[index]);
        strBuffer[0] = nA;
        strBuffer[1] = nB;
        strBuffer[2] = nC;
        substituteArgs(result, strBuffer);
        return result.toString();
    }

    public static final String formatString(int index, String nA, String nB)
    {
        StringBuffer result = new StringBuffer(strings[index]);
        strBuffer[0] = nA;
        strBuffer[1] = nB;
        substituteArgs(result, strBuffer);
        return result.toString();
    }

    public static final String formatString(int index, String nA)
    {
        StringBuffer result = new StringBuffer(strings[index]);
        strBuffer[0] = nA;
        substituteArgs(result, strBuffer);
        return result.toString();
    }

    /**
     * -1 prints "??" in all three fields of string 260. Otherwise the value is split into whole
     * seconds and hundredths, then the seconds into sixty-second groups. 83450 gives "01", "23",
     * "45". The first field is capped at 99, and negative input counts as 0.
     */
    public static final String formatTime(int milliseconds)
    {
        if (milliseconds == -1)
        {
            return formatString(260, "??", "??", "??");
        } else
        {
            if (milliseconds < 0)
            {
                milliseconds = 0;
            }
            int minutes = milliseconds / 1000;
            int seconds = (milliseconds - minutes * 1000) / 10;

            int hours = minutes / 60;
            minutes -= hours * 60;

            if (hours > 99)
            {
                hours = 99;
            }
            String h = ((hours < 10) ? "0" : "") + hours;
            String m = ((minutes < 10) ? "0" : "") + minutes;
            String s = ((seconds < 10) ? "0" : "") + seconds;
            return formatString(260, h, m, s);
        }
    }

    /**
     * Shows the text for 1000 ms of drawBanner calls, which is 20 calls at 50 ms each.
     */
    public static void showBanner(String text)
    {
        labelTimer = 1000;
        labelStr = text;
    }

    /**
     * Paints a red strip one font line tall at mid-screen with yellow centered text, and counts
     * down the timer by one 50 ms step.
     */
    public static void drawBanner()
    {
        if (labelTimer > 0)
        {
            g.setColor(0xFFFF0000);
            g.fillRect(0, canvasScreenHeight >> 1, canvasScreenWidth, g.getFont().getHeight());
            g.setColor(0xFFFFFF00);
            g.drawString(labelStr, canvasScreenWidth >> 1, canvasScreenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            labelTimer -= 50;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void resetTextBuffers()
    {
        for (int i = 0; i < MAXTEXTS; i++)
        {
            tbuf[i] = new StringBuffer();
        }
    }

    /**
     * Marks the slot in use with upper case, letter mode and the cursor at 0. MAXW and BLC are not
     * reset, so the capacity left over, 0 on first use, holds until setTextCapacity is called;
     * with 0, typing writes nothing.
     */
    private static void resetTextState(int[] element)
    {
        element[INS] = 1;
        element[WBO] = -20705;
        element[WBL] = -1;
        element[CUR] = 0;
        element[REP] = 0;
        element[NUM] = 0;
        element[CSE] = 1;
        element[PEN] = 0;
        element[STO] = 0;
        element[GLY] = 0;
        element[TXO] = 0;
    }

    /**
     * Claims the first free slot, clears its text and returns its index, or returns -1 when both
     * slots are taken.
     */
    public static int allocTextInput()
    {
        for (int i = 0; i < MAXTEXTS; i++)
        {
            if (txin[i][INS] == 0)
            {
                resetTextState(txin[i]);
                tbuf[i].setLength(0);
                return i;
            }
        }
        return -1;
    }

    /**
     * Frees the slot and returns -1, the same value allocTextInput gives when no slot is free.
     */
    public static int freeTextInput(int txinIndex)
    {
        txin[txinIndex][INS] = 0;
        return -1;
    }

    public static void setTextBorderColor(int txinIndex, int color)
    {
        txin[txinIndex][WBO] = color;
    }

    /**
     * Draws the box, the mode label ("123", "ABC" or "abc") in a strip as wide as "ABC" at the
     * right, the visible part of the text and the cursor. The first visible character moves right
     * until the text from it through the cursor fits, or jumps back to the cursor when the cursor
     * is left of it. The end is trimmed to the box. Returns y + height so fields can be stacked.
     */
    public static int drawTextInput(int txinIndex, int x, int width, int y, int height, int anchor)
    {
        int[] element = txin[txinIndex];
        int ghr = TextRenderer.textWidth("ABC");
        g.setColor(element[WBO]);
        int rg = width - ghr;
        g.drawRect(x - 2, y - 2, width - ghr, Math.abs(height));
        String gb = (element[NUM] == NUMBERSMODE) ? "123" : (element[CSE] == 1) ? "ABC" : "abc";
        TextRenderer.drawString(gb, g, (x + 1) + width - ghr, y, anchor);
        String str = tbuf[txinIndex].toString();
        int le = 0;
        if (element[CUR] >= element[TXO])
        {
            le = TextRenderer.measureWidth(str, element[TXO], element[CUR] + 1);
            while (le > rg)
            {
                le -= TextRenderer.charWidth(str.charAt(element[TXO]));
                element[TXO]++;
            }
        } else
        {
            element[TXO] = element[CUR];
        }
        int sp = str.length();
        int mw = TextRenderer.measureWidth(str, element[TXO], sp);
        while (mw > rg)
        {
            mw -= TextRenderer.charWidth(str.charAt(sp - 1));
            sp--;
        }
        // A blinking cursor is a filled block over the character under the cursor, or a vertical
        // line when the cursor is at the end of the text.
        if (element[BLC] == 1)
        {
            g.setColor(element[WBL]);
            int gh = x;
            int fx = element[CUR];
            for (int e = element[TXO]; e < fx; e++)
            {
                gh += TextRenderer.charWidth(tbuf[txinIndex].charAt(e));
            }
            if (fx < tbuf[txinIndex].length())
            {
                int kb = TextRenderer.charWidth(tbuf[txinIndex].charAt(fx));
                g.fillRect(gh, y - 1, kb, Math.abs(height));
            } else
            {
                g.drawLine(gh, y - 1, gh, y - height - 2);
            }
        }
        TextRenderer.drawStringRange(str, g, x, y, anchor, 0, 0, element[TXO], sp);
        return y + height;
    }

    /**
     * updateTextInput flips this flag on its own to make the cursor blink, so a value set here
     * lasts only until the next flip.
     */
    public static void setTextCursorVisible(int txinIndex, boolean enabled)
    {
        txin[txinIndex][BLC] = enabled ? 1 : 0;
    }

    /**
     * Ends multi-tap state without moving the cursor, leaving the last shown letter in place.
     */
    private static void resetPending(int txinIndex)
    {
        int[] element = txin[txinIndex];
        element[PEN] = 0;
        element[STO] = 0;
        element[GLY] = 0;
    }

    /**
     * A pending multi-tap letter is committed first by moving past it. The character then
     * overwrites the one at the cursor, or appends at the end, as long as the cursor is below
     * capacity.
     */
    private static void insertChar(int txinIndex, char ch)
    {
        int[] element = txin[txinIndex];
        if (element[PEN] > 0)
        {
            element[CUR]++;
            resetPending(txinIndex);
        }
        if (element[CUR] < element[MAXW])
        {
            putChar(tbuf[txinIndex], element[CUR], ch);
            element[CUR]++;
        }
    }

    /**
     * Multi-tap entry. Another tap on the same key moves to the next letter and wraps, while a
     * different key commits the pending letter and starts at the first letter. The letter is
     * written at the cursor without advancing it, and a 1000 ms timer is started. Five taps on the
     * first key show a, b, c, 2 and then a again.
     */
    private static void cycleKey(int txinIndex, int field, int keyIndex)
    {
        int[] element = txin[txinIndex];
        StringBuffer buf = tbuf[txinIndex];
        if (element[STO] != field)
        {
            element[STO] = field;
            element[GLY] = 0;
            if (element[PEN] > 0)
            {
                element[CUR]++;
            }
        } else
        {
            element[GLY]++;
            if (element[GLY] >= keyChars[keyIndex].length())
            {
                element[GLY] = 0;
            }
        }
        // At capacity the cursor is held at MAXW and nothing is written or left pending.
        if (element[CUR] >= element[MAXW])
        {
            element[CUR] = element[MAXW];
            resetPending(txinIndex);
            return;
        }
        element[PEN] = 1000;
        putChar(buf, element[CUR], keyChars[keyIndex].charAt(element[GLY]));
        setCase(buf, element[CUR], element[CSE] != 0);
    }

    /**
     * Meant to run once per 50 ms tick, since every timer here subtracts 50. Each call blinks the
     * cursor, expires a pending letter, applies left or right, then acts on one held key chosen in
     * a fixed priority: bits 1 and 2 type '0' and '1', 1024 types '_', 4 to 512 are keys 2 to 9,
     * 2048 switches case and 8388608 deletes.
     */
    public static void updateTextInput(int txinIndex, KeyState keyState)
    {
        int[] element = txin[txinIndex];
        StringBuffer buf = tbuf[txinIndex];
        // From 300 it takes seven calls to go below zero, so the cursor flips about every 350 ms.
        element[REP] -= 50;
        if (element[REP] < 0)
        {
            element[REP] = 300;
            element[BLC] = 1 - element[BLC];
        }
        int pr = 0;
        if (keyState.isHeld(16384))
        {
            pr = -1;
        } else if (keyState.isHeld(32768))
        {
            pr = 1;
        }
        if (element[PEN] > 0)
        {
            // A pending letter is committed after 20 ticks without another tap on the same key, by
            // moving the cursor past it.
            element[PEN] -= 50;
            if (element[PEN] <= 0)
            {
                element[CUR]++;
                resetPending(txinIndex);
            }
        }
        // Left and right move the cursor, kept within 0 to the text length, and end a pending
        // letter where it stands.
        if (pr != 0 && element[PEN] > 0)
        {
            resetPending(txinIndex);
        }
        // The cursor may rest one place past the last character, where new input appends.
        element[CUR] = clamp(element[CUR] + pr, 0, buf.length());
        boolean numbersOnly = (element[NUM] == NUMBERSMODE);
        if (keyState.isHeld(1))
        {
            insertChar(txinIndex, '0');
        } else if (keyState.isHeld(2))
        {
            insertChar(txinIndex, '1');
        } else if (!numbersOnly && keyState.isHeld(1024))
        {
            insertChar(txinIndex, '_');
        } else if (keyState.isHeld(4))
        {
            if (numbersOnly)
            {
                insertChar(txinIndex, '2');
            } else
            {
                cycleKey(txinIndex, 4, 0);
            }
        } else if (keyState.isHeld(8))
        {
            if (numbersOnly)
            {
                insertChar(txinIndex, '3');
            } else
            {
                cycleKey(txinIndex, 8, 1);
            }
        } else if (keyState.isHeld(16))
        {
            if (numbersOnly)
            {
                insertChar(txinIndex, '4');
            } else
            {
                cycleKey(txinIndex, 16, 2);
            }
        } else if (keyState.isHeld(32))
        {
            if (numbersOnly)
            {
                insertChar(txinIndex, '5');
            } else
            {
                cycleKey(txinIndex, 32, 3);
            }
        } else if (keyState.isHeld(64))
        {
            if (numbersOnly)
            {
                insertChar(txinIndex, '6');
            } else
            {
                cycleKey(txinIndex, 64, 4);
            }
        } else if (keyState.isHeld(128))
        {
            if (numbersOnly)
            {
                insertChar(txinIndex, '7');
            } else
            {
                cycleKey(txinIndex, 128, 5);
            }
        } else if (keyState.isHeld(256))
        {
            if (numbersOnly)
            {
                insertChar(txinIndex, '8');
            } else
            {
                cycleKey(txinIndex, 256, 6);
            }
        } else if (keyState.isHeld(512))
        {
            if (numbersOnly)
            {
                insertChar(txinIndex, '9');
            } else
            {
                cycleKey(txinIndex, 512, 7);
            }
        } else if (!numbersOnly && keyState.isHeld(2048))
        {
            // Switching case also recases the letter still pending, so the change shows at once.
            element[CSE] = 1 - element[CSE];
            if (element[PEN] > 0)
            {
                setCase(buf, element[CUR], element[CSE] != 0);
            }
        } else if (keyState.isHeld(8388608))
        {
            // Deletes the character under the cursor, or the one before it when the cursor is at
            // the end; a pending letter ends with it.
            resetPending(txinIndex);
            if (element[CUR] < buf.length())
            {
                buf.deleteCharAt(element[CUR]);
            } else if (buf.length() > 0)
            {
                element[CUR]--;
                buf.deleteCharAt(element[CUR]);
            }
        }
    }

    /**
     * With NUMBERSMODE, keys 2 to 9 type their digits and the '_' and case keys do nothing.
     */
    public static void setTextMode(int txinIndex, int numeric)
    {
        txin[txinIndex][NUM] = numeric;
    }

    /**
     * Typing stops writing once the cursor reaches this value.
     */
    public static void setTextCapacity(int txinIndex, int maxCapacity)
    {
        txin[txinIndex][MAXW] = maxCapacity;
    }

    ////////////////////////////////////////////////////////////////////////////
    public static String getTextContent(int id)
    {
        return tbuf[id].toString();
    }

    /**
     * Draws an outline 80% wide and 4% high at 10% and 90% of the screen, with a fill 2% high. The
     * margins are kept at FONT_HEIGHT or more, and even so they split equally. On 240x320 the fill
     * starts at (26, 291), is 6 high and 188 wide when full; load 5 fills 94. Flushes the init
     * canvas and returns the new step count.
     */
    public static int drawLoadingProgress()
    {
        int width = (canvasScreenWidth * 80) / 100;
        int height = (canvasScreenHeight * 4) / 100;

        int x = (canvasScreenWidth * 10) / 100;
        int y = (canvasScreenHeight * 90) / 100;
        g.setColor(0x7F3F07);
        g.drawRect(x, y, width - 1, height - 1);
        int hb = (canvasScreenHeight << 1) / 100; // 2%
        int ty = height - hb;
        if (ty < FONT_HEIGHT)
        {
            hb -= (FONT_HEIGHT - ty);
            ty = FONT_HEIGHT;
        } else
        {
            if ((ty & 1) != 0)
            {
                hb++;
                ty--;
            }
        }
        y += (ty >> 1);
        int tx = (canvasScreenWidth * 78) / 100;
        int tw = width - tx;
        if (tw < FONT_HEIGHT)
        {
            tx -= (FONT_HEIGHT - tw);
            tw = FONT_HEIGHT;
        } else
        {
            if ((tw & 1) != 0)
            {
                tx++;
                tw--;
            }
        }
        x += (tw >> 1);
        int rgb = 0xFFAF1F;
        int fillWidth = (load * 10 * tx) / 100;
        if (fillWidth > 0)
        {
            g.setColor(rgb);
            g.fillRect(x, y, fillWidth, hb);
        }

        canvas.flushGraphics();
        ++load;
        return load;
    }

    private static void drawLoadingText(String text)
    {
        drawCenteredBar(text, 0xFF0000FF, canvasScreenHeight >> 1);
    }

    /**
     * The bar is the glyph size plus 4 pixels high, with the text 2 pixels below its top, and is
     * flushed at once on the init canvas.
     */
    public static void drawCenteredBar(String text, int bgColor, int y)
    {
        g.setColor(bgColor);
        g.fillRect(0, y, canvasScreenWidth, TextRenderer.getGlyphSize() + 4);
        TextRenderer.drawStringAligned(text, g, canvasScreenWidth >> 1, y + 2, 19, 2);
        canvas.flushGraphics();
    }

    public static int countSupportedLanguages()
    {
        int count = 0;
        for (int i = 0; i < 5; i++)
        {
            if (supportsLanguage(i))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Without UNITYLANGUAGE every language is allowed. With OPERATORCOMMUNITY set, only English
     * is. Otherwise the code must appear in the property, so "EN,FR" allows 0 and 1. Indices
     * outside 0 to 4 give false.
     */
    public static boolean supportsLanguage(int setting)
    {
        String lang = midlet.getAppProperty("UNITYLANGUAGE");
        if (lang == null)
        {
            return true;
        } else
        {
            String name = midlet.getAppProperty("OPERATORCOMMUNITY");

            if (name != null)
            {
                if (EN == setting)
                {
                    return true;
                }
                return false;
            } else
            {
                switch (setting)
                {
                    case EN:
                        return (lang.indexOf("EN") != -1);
                    case FR:
                        return (lang.indexOf("FR") != -1);
                    case IT:
                        return (lang.indexOf("IT") != -1);
                    case DE:
                        return (lang.indexOf("DE") != -1);
                    case ES:
                        return (lang.indexOf("ES") != -1);
                }
            }
        }
        return false;
    }

    /**
     * Needs init first. Does nothing unless UNITYDEPLOYED is a nonzero number and
     * OPERATORCOMMUNITY equals one of operatorFilterString exactly. Then it creates the client,
     * sends the language code and restores the saved name and score id. A non-numeric
     * UNITYDEPLOYED makes parseInt throw.
     */
    public static void loadUnityConfig()
    {
        String appProperty = midlet.getAppProperty("UNITYDEPLOYED");
        if (appProperty == null)
        {
            return;
        }
        unityDeployed = Integer.parseInt(appProperty);
        if (unityDeployed == 0)
        {
            return;
        }
        appProperty = midlet.getAppProperty("OPERATORCOMMUNITY");
        if (appProperty != null)
        {
            int i = 0;
            for (i = 0; i < operatorFilterString.length; i++)
            {
                if (appProperty.equals(operatorFilterString[i]))
                {
                    operatorIndex = i;
                    break;
                }
            }
        }
        if (operatorIndex == -1)
        {
            return;
        }
        communityClient = new CommunityClient(midlet);
        applyLanguage();
        loadCommunityData();
    }

    /**
     * Always true without an operator; otherwise column 0 of the operator row must be 1.
     */
    public static boolean canPlay()
    {
        if (!isOperatorActive())
        {
            return true;
        }
        int i = battList[operatorIndex][0];
        if (i == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns 0 without an operator.
     */
    public static int getOperatorCoins()
    {
        if (!isOperatorActive())
        {
            return 0;
        }
        return battList[operatorIndex][2];
    }

    public static int getOperatorLimit()
    {
        if (!isOperatorActive())
        {
            return 0;
        }
        return battList[operatorIndex][3];
    }

    /**
     * Returns false without an operator; otherwise column 5 of the operator row must be 1.
     */
    public static boolean hasOperatorFlag()
    {
        if (!isOperatorActive())
        {
            return false;
        }
        int i = battList[operatorIndex][5];
        if (i == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static void applyLanguage()
    {
        if (isOperatorActive())
        {
            CommunityClient.setLanguage(midlet, languageCode());
        }
    }

    public static boolean isOperatorActive()
    {
        if (operatorIndex != -1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static boolean isExitRequested()
    {
        return closeGame;
    }

    public static void requestExit()
    {
        closeGame = true;
    }

    private static void saveCommunityData()
    {
        // Record layout: 4-byte big-endian scoreId followed by the text in the platform's default
        // encoding; a name cleared by a refused request is saved as no text.
        byte[] text = communityData == null ? new byte[0] : communityData.getBytes();
        byte[] data = new byte[text.length + 4];
        GameMain.writeInt(data, 0, scoreId);
        System.arraycopy(text, 0, data, 4, text.length);
        GameMain.saveRecord(data, "communityData");
    }

    /**
     * Needs a record of at least four bytes. Bytes after the score id are decoded in the
     * platform's default encoding, and a record of exactly four bytes restores a null name.
     */
    private static boolean loadCommunityData()
    {
        byte[] data = GameMain.loadRecord("communityData");
        if (data == null)
        {
            return false;
        }
        scoreId = GameMain.readInt(data, 0);
        communityData = data.length > 4 ? new String(data, 4, data.length - 4) : null;
        return true;
    }

    /**
     * With a name already known, the status goes straight to 2 and no request is sent. Otherwise a
     * fetch starts; onLoginData later sets 2, and onErrorCode sets 3 or 4.
     */
    public static void refreshCommunityStatus()
    {
        if (!isOperatorActive())
        {
            return;
        }
        if (communityData != null)
        {
            communityStatus = 2;
        } else
        {
            communityClient.fetchData(instance);
            communityStatus = 1;
        }
    }

    public static int getCommunityStatus()
    {
        return communityStatus;
    }

    public static String getCommunityData()
    {
        return communityData;
    }

    /**
     * Reads the operator row directly, so isOperatorActive must be true first; with operatorIndex
     * -1 the array access throws.
     */
    public static int getOperatorCode()
    {
        return battList[operatorIndex][1];
    }

    public static int getOperatorLimitMs()
    {
        return battList[operatorIndex][4];
    }

    public static String getOperatorLabel()
    {
        return strings[getOperatorCode()];
    }

    /**
     * The old name is stored before the request; mapErrorCode clears it on a refusal, and
     * markSyncError writes it to the record.
     */
    public static void startCommunityRequest(String oldName, String newName)
    {
        if (!isOperatorActive())
        {
            return;
        }
        communityData = oldName;
        communityClient.startRequest(oldName, newName, instance);
        loginStatus = 1;
    }

    /**
     * Same as startCommunityRequest with no new name.
     */
    public static void startCommunityLogin(String name)
    {
        if (!isOperatorActive())
        {
            return;
        }
        communityData = name;
        communityClient.startRequest(name, null, instance);
        loginStatus = 1;
    }

    public static int getRequestStatus()
    {
        return loginStatus;
    }

    public static void startCommunitySync()
    {
        if (!isOperatorActive())
        {
            return;
        }
        communityClient.startSync(instance);
        syncStatus = 1;
    }

    public static int getSyncStatus()
    {
        return syncStatus;
    }

    /**
     * Returns the client's own static arrays, not copies, so they are only meaningful once
     * updateLoginState has set syncStatus to 2.
     */
    public static int[] getCommunityIds()
    {
        return CommunityClient.communityIds;
    }

    public static String[] getCommunityNames()
    {
        return CommunityClient.communityNames;
    }

    public static int getCommunityCount()
    {
        return CommunityClient.communityCount;
    }

    public static void startCommunityItem(int itemCode)
    {
        if (!isOperatorActive())
        {
            return;
        }
        communityClient.startItem(itemCode, instance);
        itemStatus = 1;
    }

    public static int getItemStatus()
    {
        return itemStatus;
    }

    public static void startCommunityCheck()
    {
        if (!isOperatorActive())
        {
            return;
        }
        communityClient.startCheck(instance);
        checkStatus = 1;
    }

    public static int getCheckStatus()
    {
        return checkStatus;
    }

    public static int getScoreStatus()
    {
        return scoreStatus;
    }

    /**
     * The score is kept because onCommunityResponse stores scoreValue, not its own score argument,
     * as the saved score id.
     */
    public static void startCommunityScore(int score)
    {
        if (!isOperatorActive())
        {
            return;
        }
        scoreValue = score;
        communityClient.startScore(score, instance);
        scoreStatus = 1;
    }

    public static int getCommunityCode()
    {
        return scoreId;
    }

    public static String getPendingUrl()
    {
        return pendingUrl;
    }

    public static Vector getCatalog()
    {
        return catalog;
    }

    public static String getCatalogUrl()
    {
        return midlet.getAppProperty("UNITYGAMECATALOGURL");
    }

    /**
     * Type 0 asks the platform to open the catalog URL and ignores failures. Type 1 joins the
     * PCS-Game-Lobby-URI and PCS-Game-Main properties and passes the result to the platform's
     * setExitURI call. Other types do nothing.
     */
    public static void openCatalog(int type)
    {
        if (type == 0)
        {
            try
            {
                midlet.platformRequest(getCatalogUrl());
            } catch (Exception ex)
            {
            }
        }
        if (type == 1)
        {
            StringBuffer uri = new StringBuffer();
            uri.append(midlet.getAppProperty("PCS-Game-Lobby-URI"));
            uri.append(midlet.getAppProperty("PCS-Game-Main"));
            com.sprintpcs.util.System.setExitURI(uri.toString());
        }
    }

    /**
     * Index 255 is the string updateBanner draws next.
     */
    public static void resetBanner()
    {
        messageTimer = 0;
        messageIndex = 255;
    }

    /**
     * The timer only grows from 0, so every call draws strings[messageIndex] in the mid-screen bar
     * and then waits out the frame.
     */
    public static void updateBanner()
    {
        messageTimer += 50;
        if (messageTimer > 0)
        {
            drawLoadingText(strings[messageIndex]);
        }
        frameLimit();
    }

    /**
     * Callback from CommunityClient on the instance passed to it: sets scoreStatus to 2, keeps the
     * URL and saves the name with scoreValue as the score id.
     */
    public final void onCommunityResponse(int score, String url)
    {
        scoreId = scoreValue;
        scoreStatus = 2;
        pendingUrl = url;
        saveCommunityData();
    }

    public final void markItemDone()
    {
        scoreStatus = 3;
    }

    /**
     * Sync result: 4 when the client is not ready or either list is missing, otherwise 2.
     */
    public final void updateLoginState()
    {
        syncStatus = (CommunityClient.ready == 0 || CommunityClient.communityIds == null || CommunityClient.communityNames == null) ? 4 : 2;
    }

    public final void markLoginFailed()
    {
        syncStatus = 3;
    }

    public final void onLoginData(String data)
    {
        communityData = data;
        communityStatus = 2;
        saveCommunityData();
    }

    /**
     * Code -40 leaves the game running with status 3; any other code sets status 4 and requests
     * exit.
     */
    public final void onErrorCode(int error)
    {
        if (error == -40)
        {
            communityStatus = 3;
        } else
        {
            communityStatus = 4;
            closeGame = true;
        }
    }

    public final void markSyncDone()
    {
        itemStatus = 2;
    }

    public final void markCheckDone()
    {
        itemStatus = 3;
    }

    public final void onCatalogReady(Vector results)
    {
        checkStatus = 2;
        catalog = results;
    }

    public final void markScoreDone()
    {
        checkStatus = 3;
    }

    public final void markSyncError()
    {
        loginStatus = 6;
        saveCommunityData();
    }

    /**
     * Codes -1000 to -1003 become login states 2 to 5, anything else 7. The name is cleared, so a
     * later save writes only the score id.
     */
    public final void mapErrorCode(int errorCode)
    {
        int state;
        switch (errorCode)
        {
            case -1000:
                state = 2;
                break;
            case -1001:
                state = 3;
                break;
            case -1002:
                state = 4;
                break;
            case -1003:
                state = 5;
                break;
            default:
                state = 7;
                break;
        }
        loginStatus = state;
        communityData = null;
    }

    /**
     * Channels 1 to 3 select banner strings 255 to 257; any other value leaves messageIndex
     * unchanged.
     */
    public final void setSoundChannel(int channel)
    {
        int value;
        switch (channel)
        {
            case 1:
                value = 255;
                break;
            case 2:
                value = 256;
                break;
            case 3:
                value = 257;
                break;
            default:
                return;
        }
        messageIndex = value;
    }

    // RENDERING FUNCTIONS
    ////////////////////////////////////////////////////////////////////////////
    private static TextureHolder[] textures;
    /**
     * Caches indexed like the AssetPaths arrays and created by allocResources; a null slot means
     * not loaded yet.
     */
    private static ModelAsset[] models;
    private static Image[] images;

    /**
     * Replaces all three caches, dropping anything already loaded; must run before any load or
     * preload call.
     */
    public static void allocResources()
    {
        models = new ModelAsset[AssetPaths.modelPaths.length];
        textures = new TextureHolder[AssetPaths.scenePaths.length];
        images = new Image[AssetPaths.imagePaths.length];
    }

    /**
     * The model is the shared cached instance, so the texture applies to every user of this model
     * id.
     */
    public static ModelAsset loadModelTextured(int modelID, TextureHolder texture)
    {
        ModelAsset modelData = loadModel(modelID);
        if (modelData != null)
        {
            modelData.applyTexture(texture);
        }
        return modelData;
    }

    public static ModelAsset loadModelWithTexture(int modelID, int textureID)
    {
        ModelAsset modelData = loadModel(modelID);
        if (modelData != null)
        {
            modelData.applyTexture(loadTexture(textureID));
        }
        return modelData;
    }

    /**
     * Loads on first use and caches the result. A failing constructor is swallowed and leaves the
     * slot null, so the next call tries again; out-of-range ids return null.
     */
    public static ModelAsset loadModel(int modelID)
    {
        if (modelID < 0 || modelID >= AssetPaths.modelPaths.length)
        {
            System.out.println("ERROR> Invalid modelID");
            return null;
        }
        if (models[modelID] == null)
        {
            try
            {
                models[modelID] = new ModelAsset(AssetPaths.modelPaths[modelID]);
            } catch (Exception e)
            {
            }
        }
        return models[modelID];
    }

    /**
     * Fills every empty slot that has a path; null paths are skipped and failures leave the slot
     * empty.
     */
    public static void preloadModels()
    {
        for (int i = 0; i < AssetPaths.modelPaths.length; i++)
        {
            if (models[i] == null)
            {
                if (AssetPaths.modelPaths[i] == null)
                {
                    continue;
                }
                try
                {
                    models[i] = new ModelAsset(AssetPaths.modelPaths[i]);
                } catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Loads on first use and caches the texture; failures print a stack trace and return null.
     */
    public static TextureHolder loadTexture(int textureID)
    {
        if (textureID < 0 || textureID >= AssetPaths.scenePaths.length)
        {
            System.out.println("ERROR> Invalid textureID");
            return null;
        }
        if (textures[textureID] == null)
        {
            try
            {
                textures[textureID] = new TextureHolder(AssetPaths.scenePaths[textureID]);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return textures[textureID];
    }

    public static void preloadTextures()
    {
        for (int i = 0; i < AssetPaths.scenePaths.length; i++)
        {
            if (textures[i] == null)
            {
                if (AssetPaths.scenePaths[i] == null)
                {
                    continue;
                }
                try
                {
                    textures[i] = new TextureHolder(AssetPaths.scenePaths[i]);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Image loadImage(int imageID)
    {
        if (imageID < 0 || imageID >= AssetPaths.imagePaths.length)
        {
            System.out.println("ERROR> Invalid imageID");
            return null;
        }
        if (images[imageID] == null)
        {
            try
            {
                images[imageID] = Image.createImage(AssetPaths.imagePaths[imageID]);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return images[imageID];
    }

    /**
     * Drops the cached image so a later loadImage reads it again, and asks for a collection.
     */
    public static void unloadImage(int gfxID)
    {
        if (gfxID < 0 || gfxID >= AssetPaths.imagePaths.length)
        {
            System.out.println("ERROR> Invalid imageID");
        }
        if (images[gfxID] != null)
        {
            images[gfxID] = null;
            System.gc();
        }
    }

    public static void preloadImages()
    {
        for (int i = 0; i < AssetPaths.imagePaths.length; i++)
        {
            if (images[i] == null)
            {
                if (AssetPaths.imagePaths[i] == null)
                {
                    continue;
                }
                try
                {
                    images[i] = Image.createImage(AssetPaths.imagePaths[i]);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // POOLING - VECTOR ALLOCATION
    ////////////////////////////////////////////////////////////////////////////
    private static final int VECTOR2D = 1;
    /**
     * Up to CAPACITY objects of each type; bit i of poolUsed[type] is set while slot i is lent
     * out.
     */
    private static final int VECTOR3D = 0;
    private static final int TRANSFORM = 2;
    private static final int CAPACITY = 10;
    private static int[] poolUsed = new int[3];
    private static Object[][] pools = new Object[3][];

    /**
     * Lends the lowest free slot: with poolUsed 0b101, slot 1 is returned. Returns null when all
     * ten are lent out, which the typed acquire helpers then dereference, so no more than ten of a
     * type may be held at once.
     */
    private static Object acquirePooled(int type)
    {
        for (int i = 0; i < pools[type].length; i++)
        {
            int bit = (1 << i);
            if ((poolUsed[type] & bit) == 0x00)
            {
                poolUsed[type] |= bit;
                return pools[type][i];
            }
        }
        return null;
    }

    /**
     * Finds the object by identity and clears its bit; an object not from this pool is ignored,
     * and releasing twice does no harm.
     */
    private static void releasePooled(Object allocatedObject, int type)
    {
        for (int i = 0; i < pools[type].length; i++)
        {
            if (pools[type][i] == allocatedObject)
            {
                poolUsed[type] &= (~(1 << i));
                return;
            }
        }
    }

    /**
     * Must run before any acquire; fills every slot of the three pools with a new object.
     */
    public static void initPools()
    {
        pools[VECTOR2D] = new Heading[CAPACITY];
        for (int i = 0; i < CAPACITY; i++)
        {
            pools[VECTOR2D][i] = new Heading();
        }
        pools[VECTOR3D] = new FixedVector[CAPACITY];
        for (int i = 0; i < CAPACITY; i++)
        {
            pools[VECTOR3D][i] = new FixedVector();
        }
        pools[TRANSFORM] = new Transform3D[CAPACITY];
        for (int i = 0; i < CAPACITY; i++)
        {
            pools[TRANSFORM][i] = new Transform3D();
        }
    }

    public static Heading acquireVector2(int x, int y)
    {
        Heading v = (Heading) acquirePooled(VECTOR2D);
        v.set(x, y);
        return v;
    }

    public static Heading copyVector2(Heading source)
    {
        Heading v = (Heading) acquirePooled(VECTOR2D);
        v.set(source.x, source.y);
        return v;
    }

    public static Heading acquireVector2Blank()
    {
        return (Heading) acquirePooled(VECTOR2D);
    }

    public static void releaseVector2(Heading allocatedObject)
    {
        releasePooled(allocatedObject, VECTOR2D);
    }

    public static FixedVector copyVector3(FixedVector source)
    {
        FixedVector v = (FixedVector) acquirePooled(VECTOR3D);
        v.set(source);
        return v;
    }

    public static FixedVector acquireVector3(int x, int y, int z)
    {
        FixedVector v = (FixedVector) acquirePooled(VECTOR3D);
        v.set(x, y, z);
        return v;
    }

    public static FixedVector acquireVector3Blank()
    {
        return (FixedVector) acquirePooled(VECTOR3D);
    }

    public static void releaseVector3(FixedVector allocatedObject)
    {
        releasePooled(allocatedObject, VECTOR3D);
    }

    public static Transform3D acquireTransform()
    {
        return (Transform3D) acquirePooled(TRANSFORM);
    }

    public static void releaseTransform(Transform3D allocatedObject)
    {
        releasePooled(allocatedObject, TRANSFORM);
    }

    // SOUND FUNCTIONS
    ////////////////////////////////////////////////////////////////////////////
    private static final Player[] players = new Player[4];
    /**
     * Id last started; stopSound only acts on this one.
     */
    private static int currentSound = -1;

    /**
     * Builds a MIDI player over the resource stream; a failure leaves the slot null, so a later
     * call tries again.
     */
    private static void createPlayer(int id)
    {
        String path = AssetPaths.musicPaths[id];
        if (players[id] == null)
        {
            try
            {
                players[id] = Manager.createPlayer(openResource(path), "audio/midi");
            } catch (Exception ex)
            {
            }
        }
    }

    /**
     * Creates the player if needed and moves it to the realized state ahead of playback; errors
     * are ignored.
     */
    public static void realizeSound(int id)
    {
        if (players[id] == null)
        {
            createPlayer(id);
        }
        if (players[id] != null)
        {
            try
            {
                players[id].realize();
            } catch (Exception ex)
            {
            }
        }
    }

    public static void playSound(int id)
    {
        startSound(id, true);
    }

    /**
     * Records the id as current even when no player could be made. With startFromBeginning the
     * media time is set to 0 before starting.
     */
    private static void startSound(int id, boolean startFromBeginning)
    {
        currentSound = id;
        if (players[id] == null)
        {
            createPlayer(id);
        }
        if (players[id] != null)
        {
            try
            {
                if (startFromBeginning)
                {
                    players[id].setMediaTime(0L);
                }
                players[id].start();
            } catch (Exception ex)
            {
            }
        }
    }

    /**
     * Ignores any id other than the last one started, and stops only a player in the STARTED
     * state.
     */
    public static void stopSound(int id)
    {
        if (currentSound != id)
        {
            return;
        }
        if (players[id] != null)
        {
            try
            {
                if (players[id].getState() == Player.STARTED)
                {
                    players[id].stop();
                }
            } catch (Exception ex)
            {
            }
        }
    }

    /**
     * Stops every player that exists, ignoring errors; currentSound keeps its value.
     */
    public static void stopAllSounds()
    {
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                try
                {
                    players[i].stop();
                } catch (Exception ex)
                {
                }
            }
        }
    }
}
