/*
 * Tracks held keys for a MIDP canvas by classifying key codes as direction, fire, digit, star,
 * hash or soft keys and keeping a static bitmask of the keys that are down. Callers run
 * initKeyCodes once, then pass each pressed code to addKeyFlag and each released code to
 * removeKeyFlag; both return the updated mask. Up, down, left, right and fire use bits 0 to 4,
 * digits use bits 5 to 14, star uses bit 15, hash bit 16, and the left and right soft keys bits 17
 * and 18.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMask
{
    /**
     * Shared mask written by addKeyFlag and removeKeyFlag and readable directly by other classes.
     */
    public static int  keyFlags;

    private static int upKey;

    private static int downKey;

    private static int leftKey;

    private static int rightKey;

    private static int fireKey;

    /**
     * Holds 1000 and 2000 until initKeyCodes replaces both soft-key codes with fixed negative
     * values.
     */
    private static int softLeftKey  = 1000;

    private static int softRightKey = 2000;

    public static void initKeyCodes(Canvas canvas)
    {
        // Only null is checked; the codes assigned below are constants that do not depend on the
        // canvas.
        if (canvas == null) throw new IllegalArgumentException("n");

        // Before this runs, the direction and fire fields are 0, which the k == 0 guards in the
        // tests keep from ever matching.
        upKey = -1;
        downKey = -2;
        leftKey = -3;
        rightKey = -4;
        fireKey = -5;
        softLeftKey = -6;
        softRightKey = -7;
    }

    public static final boolean isUp(int k)
    {
        if (k == 0)
            return false;

        // Up matches the assigned code, the '2' key or -38, so '2' counts both as up and as a
        // digit.
        if ((k == upKey) || (k == Canvas.KEY_NUM2) || (k == -38))
            return true;

        return false;
    }

    public static final boolean isDown(int k)
    {
        if (k == 0)
            return false;

        if ((k == downKey) || (k == Canvas.KEY_NUM8) || (k == -39))
            return true;

        return false;
    }

    public static final boolean isLeft(int k)
    {
        if( k == 0 )
            return false;

        // Left also accepts the '4' key, through matchesDigit.
        if ((k == leftKey) || (KeyMask.matchesDigit(4, k)))
            return true;

        return false;
    }

    public static final boolean isRight(int k)
    {
        if( k == 0 )
            return false;

        if ((k == rightKey) || (KeyMask.matchesDigit(6, k)))
            return true;

        return false;
    }

    public static final boolean isFire(int k)
    {
        if( k == 0 )
            return false;

        // Fire also accepts the '5' key or -42.
        if ((k == fireKey) || (k == Canvas.KEY_NUM5) || (k == -42))
            return true;

        return false;
    }

    public static final boolean isSoftLeft(int k)
    {
        if( k == 0 )
            return false;

        if( k == softLeftKey )
            return true;

        return false;
    }
    public static final boolean isSoftRight(int k)
    {
        if( k == 0 )
            return false;

        if( k == softRightKey )
            return true;

        return false;
    }

    /**
     * Compares keyCode with the MIDP constant for one digit; a digit outside 0 to 9 matches no
     * case and yields false.
     */
    private static boolean matchesDigit(int digit, int keyCode)
    {
        boolean result = false;

        switch (digit)
        {
            case 0:
                result = keyCode == Canvas.KEY_NUM0;

                break;

            case 1:
                result = keyCode == Canvas.KEY_NUM1;

                break;

            case 2:
                result = keyCode == Canvas.KEY_NUM2;

                break;

            case 3:
                result = keyCode == Canvas.KEY_NUM3;

                break;

            case 4:
                result = keyCode == Canvas.KEY_NUM4;

                break;

            case 5:
                result = keyCode == Canvas.KEY_NUM5;

                break;

            case 6:
                result = keyCode == Canvas.KEY_NUM6;

                break;

            case 7:
                result = keyCode == Canvas.KEY_NUM7;

                break;

            case 8:
                result = keyCode == Canvas.KEY_NUM8;

                break;

            case 9:
                result = keyCode == Canvas.KEY_NUM9;
        }

        return result;
    }

    private static boolean isStar(int k)
    {
        if( k == 0 )
            return false;

        if (k == Canvas.KEY_STAR)
            return true;

        return false;
    }

    private static boolean isHash(int k)
    {
        if( k == 0 )
            return false;

        if (k == Canvas.KEY_POUND)
            return true;

        return false;
    }

    public static final int getSoftLeftKey()
    {
        return softLeftKey;
    }

    public static final int getSoftRightKey()
    {
        return softRightKey;
    }

    /**
     * The two if-chains run independently, so one key can set a direction or fire bit and also a
     * digit or special bit.
     */
    public static int addKeyFlag(int k)
    {
        if (KeyMask.isFire(k))
        {
            keyFlags |= 16;
        }
        else if (KeyMask.isLeft(k))
        {
            keyFlags |= 4;
        }
        else if (KeyMask.isRight(k))
        {
            keyFlags |= 8;
        }
        else if (KeyMask.isUp(k))
        {
            keyFlags |= 1;
        }
        else if (KeyMask.isDown(k))
        {
            keyFlags |= 2;
        }

        // digit keys 0-9 occupy bits 5 to 14
        if ((k >= Canvas.KEY_NUM0) && (k <= Canvas.KEY_NUM9))
        {
            // KEY_NUM0 is 48, so for '2' (50) the shift is 50 - 48 + 5 = 7 and 128 is set; isUp
            // already set 1 above, leaving both bits on.
            keyFlags |= 1 << k - Canvas.KEY_NUM0 + 5;
        }
        else if (KeyMask.isStar(k))
        {
            keyFlags |= 32768;
        }
        else if (KeyMask.isHash(k))
        {
            keyFlags |= 65536;
        }
        else if (KeyMask.isSoftLeft(k))
        {
            keyFlags |= 131072;
        }
        else if (KeyMask.isSoftRight(k))
        {
            keyFlags |= 262144;
        }

        return keyFlags;
    }

    /**
     * Clears exactly the bits addKeyFlag would set for the same code; each mask is the complement
     * of the matching bit, for example -17 is ~16.
     */
    public static int removeKeyFlag(int k)
    {
        if (KeyMask.isFire(k))
        {
            keyFlags &= -17;
        }
        else if (KeyMask.isLeft(k))
        {
            keyFlags &= -5;
        }
        else if (KeyMask.isRight(k))
        {
            keyFlags &= -9;
        }
        else if (KeyMask.isUp(k))
        {
            keyFlags &= -2;
        }
        else if (KeyMask.isDown(k))
        {
            keyFlags &= -3;
        }

        if ((k >= Canvas.KEY_NUM0) && (k <= Canvas.KEY_NUM9))
        {
            // Uses the same shift as addKeyFlag, so '9' (57) clears bit 14.
            keyFlags &= ~(1 << k - Canvas.KEY_NUM0 + 5);
        }
        else if( KeyMask.isStar(k) )
        {
            keyFlags &= -32769;
        }
        else if( KeyMask.isHash(k) )
        {
            keyFlags &= -65537;
        }
        else if( KeyMask.isSoftLeft(k) )
        {
            keyFlags &= -131073;
        }
        else if( KeyMask.isSoftRight(k) )
        {
            keyFlags &= -262145;
        }
        return keyFlags;
    }
}
