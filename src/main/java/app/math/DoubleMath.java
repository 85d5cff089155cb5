/*
 * Bit-level helpers on doubles. getSignificand extracts the significand, isMathematicalInteger and
 * isPowerOfTwo test it, and log2Ceiling uses the exponent plus isPowerOfTwo to round base-2
 * logarithms up.
 */
package app.math;

import java.math.RoundingMode;

public abstract class DoubleMath
{
    public static final int ZERO = 0;

    static {
        Math.log(2.0);
    }
    
    // The 52 stored fraction bits, plus the implicit leading 1 for normal values.
    private static long getSignificand(double x) {
        long bits = Double.doubleToRawLongBits(x) & 0xFFFFFFFFFFFFFL;
        // Subnormal values have no implicit 1, so their raw fraction is shifted left once instead.
        return Math.getExponent(x) == Double.MIN_EXPONENT - 1 ? bits << 1 : bits | 0x10000000000000L;
    }

    public static boolean isMathematicalInteger(double x) {
        // Zero needs its own check, because its significand has 64 trailing zeros. Example: 3.0
        // has exponent 1 and 51 trailing zeros, and 52 - 51 = 1 <= 1, so it is an integer. 2.5
        // gives 2 > 1, so it is not.
        return Double.isFinite(x) && (x == 0.0 || 52 - Long.numberOfTrailingZeros(getSignificand(x)) <= Math.getExponent(x));
    }

    public static boolean isPowerOfTwo(double x) {
        if(x > 0.0 && Double.isFinite(x)) {
            long bits = getSignificand(x);
            // The value is a power of two only when a single bit is set, which for a normal value
            // means the fraction is all zero.
            return(bits & bits -1) == 0;
        } else {
            return false;
        }
    }

    public static int log2Ceiling(double x) {
        boolean increment;
        int x0 = Math.getExponent(x);

        if(!(x > 0.0 && Double.isFinite(x))) {
            throw new IllegalArgumentException("x must be positive and finite");
        }

        increment = Math.getExponent(x) < -1022;

        // Subnormal values are scaled up by 2^52 first.
        if(increment) {
            // Example: 2^-1074 scales to 2^-1022, which gives -1022, minus 52 gives -1074.
            return log2Ceiling(x * 4.503599627370496E15) - 52;
        }

        // The switch is on the constant CEILING, so the result is the exponent plus one exactly
        // when x is not a power of two. Examples: 5.0 gives 3, 4.0 gives 2, and 0.75 gives 0.
        switch(RoundingMode.CEILING) {
        case UNNECESSARY: 
           {
              if (!isPowerOfTwo(x)) throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
              break;
           }
        case DOWN:
            {
               increment = (x0 < 0) & !DoubleMath.isPowerOfTwo(x);
               break;
            }
         case UP:
            {
               increment = (x0 >= 0) & !DoubleMath.isPowerOfTwo(x);
               break;
            }
         case CEILING: 
            {
               increment = (0 < x) & !DoubleMath.isPowerOfTwo(x);
               break;
            }
         case FLOOR: 
            {
               break;
            }
         case HALF_DOWN: 
         case HALF_EVEN: 
         case HALF_UP: 
            {
               double xScaled = Double.longBitsToDouble(Double.doubleToRawLongBits(x) & 4503599627370495L | 4607182418800017408L);
               increment = xScaled * xScaled > 2.0d;
               break;
            }
         default: 
            throw new AssertionError();
        }

        return increment ? x0 + 1 : x0;
    }


}
