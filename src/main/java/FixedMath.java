/**
 * A simple fixed-point math class for use on systems that do not
 * support floating-point operations. The number of fractional bits
 * is set by the bits field.
 */
public final class FixedMath {
    /**
     * Public and non-final: sin, cos and toRadians read the current value on every call.
     */
    public static int pi;
    /**
     * The number of bits of precision to be used by the library.
     */
    private static int bits = 12;

    /**
     * The number of decimal digits read by parseFixed.
     */
    private static int precision = 4;

    /**
     * The fixed-point representation of the integer 1.
     */
    private static int fixedOne = 4096;

    /**
     * These are the low fraction bits, fixedOne - 1. A value with none of them set is a whole
     * number.
     */
    private static int mask = 4095;

    /**
     * This is ten to the power precision. parseFixed divides the scaled fraction digits by it.
     */
    private static int decimalScale = 10000;

    private static int coefficientShift = 0;
    /**
     * The pi constant.
     */
    private static int piDefault =12868;

    private static int[] powersOfE = { 4096, 11134, 30266, 82270, 223636 };

    /**
     * Static fields are set in source order, so bits, precision and decimalScale must stay
     * declared above these constants or they would be built from zeros.
     */
    public static final int ten = toFixed(10);
    public static final int one = toFixed(1);
    public static final int tenth = parseFixed("0.1");
    public static final int half = parseFixed("0.5");
    public static final int threeQuarters = parseFixed("0.75");

    private static final int oneEighty = toFixed(180);
    public static final int threeTenths = parseFixed("0.3");

    static {
        pi = piDefault;
    }

    /**
     * Rounds the fixed point value to an integer.
     *
     * @param value
     *            The value to round.
     * @return The rounded integer.
     */
    public static final int round(int value) {
        int ret = roundAt(value, 0);
        if (ret > 0) {
            ret = ret >> bits;
        } else {
            // The arithmetic shift floors towards minus infinity, so one is added back. For
            // example, -1.2 becomes -1.7 after roundAt, shifts to -2 and ends as -1.
            ret = (ret >> bits)+1;
        }
        return ret;
    }


    /**
     * Rounds the fixed point value at the given decimal place.
     *
     * @param value
     *            The value to round.
     * @param dec
     *            The decimal place to round at.
     * @return The rounded value.
     */
    public static final int roundAt(int value, int dec) {
        // n is ten to the power dec + 1, so 5/n is half a unit at that place: dec 0 adds 0.5 and
        // dec 1 adds 0.05. toFixed(n) only fits for n below 2^19, so dec must stay at 4 or less.
        int n = 10;
        for (int i = 0; i < dec; i++) {
            n *= 10;
        }
        if (value < 0) {
            return value - divide(toFixed(5), toFixed(n));
        } else {
            return value + divide(toFixed(5), toFixed(n));
        }
    }


    /**
     * Converts an int value to a fixed-point number.
     *
     * @param value The int value to convert.
     * @return The fixed-point number with a values of value.
     */
    public static final int toFixed(int value) {
        // This holds only for value in -524288..524287; anything outside that loses its high bits.
        return value << bits;
    }


    public static final int divide(int a, int b) {
        int result = 0;

        int sign = 0; // Positive

        if (b == fixedOne) {
            return a;
        }

        // A divisor with no fraction bits divides by its integer part directly, which also makes b
        // == 0 throw ArithmeticException.
        if ((b & mask) == 0) {
            return a / (b >> bits);
        }

        if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
            sign = 1; // Negative
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }

        // Scale both operands down until the shifted dividend fits in an int.
        int shift = bits;
        while (max(a, b) >= (1 << (31 - shift))) {
            a >>= 1;
            b >>= 1;
            shift--;
        }

        // (a << shift) / b has shift fraction bits, and the final shift restores the 12-bit scale.
        // For example, 1.5 / 0.5 is (6144 << 12) / 2048 = 12288, which is 3.0.
        result = ((a << shift) / b) << (bits - shift);

        if (sign == 1) {
            result = -result;
        }

        return result;
    }

    public static final int parseFixed(String value) {
        // neg is 1 for a leading minus sign and doubles as the start index of the whole digits. An
        // empty string throws from charAt.
        int neg=value.charAt(0)=='-'?1:0;
        int p=value.indexOf('.');
        String e;
        if(p<0){
            p=value.length();
            // With no decimal point, d becomes -1 + 1 = 0, so only the whole part counts.
            e="-1";
        }else{
            e=value.substring(p+1,value.length());
            // The fraction is padded or cut to exactly precision digits, so it reads as
            // ten-thousandths.
            while(e.length()<precision){
                e+="0";
            }
            if(e.length()>precision){
                e=e.substring(0,precision);
            }
        }
        // This covers ".5" and "-.5", which have no whole digits to parse.
        int w=neg==p?0:Integer.parseInt(value.substring(neg,p));
        int d=Integer.parseInt(e);
        // One ten-thousandth is added before scaling. "0.5" gives d = 5001, and (5001 << 12) /
        // 10000 = 2048, which is 0.5; "0.1" gives 410.
        d=d+1;
        int temp =((w) << bits) + (((d) << bits)/decimalScale);
        // The sign applies to the whole and fraction parts together.
        temp=neg==1?-temp:temp;
        return temp;
    }

    /**
     * Computes the cosine of angle of value, which must be in radians.
     * @param value The value to find the cosine of.
     * @return The cosine of value.
     */
    public static final int cos(int value) {
        value = pi / 2 - value;
        return sin(value);
    }
    /**
     * Computes the sine of angle of value, which must be in radians.
     * @param value The value to find the sine of.
     * @return The sine of value.
     */
    public static final int sin(int value) {
        // This converts radians to fixed-point degrees, which are then reduced into 0..360.
        int angle = multiply(value, divide(toFixed(180), pi));
        int index = angle % toFixed(360);

        if (index < 0) {
            index = toFixed(360) + index;
        }

        int folded = index;

        // The angle is folded into -90..90 degrees, where the quarter-turn polynomial holds.
        if (index >= toFixed(90) && index < toFixed(270)) {
            folded = toFixed(180) - index;
        } else if (index >= toFixed(270) && index < toFixed(360)) {
            folded = -(toFixed(360) - index);
        }
        // Plain integer division leaves a fixed-point fraction of a right angle in -1.0..1.0.
        index = folded / 90;

        int index2 = multiply(index, index);

        // Odd polynomial approximation of the sine over a quarter turn.
        int result = multiply(-18 >> coefficientShift, index2) + (326 >> coefficientShift);
        result = multiply(result, index2) - (2646 >> coefficientShift);
        result = multiply(result, index2) + (6434 >> coefficientShift);

        // At index 1.0 the coefficients sum to -18 + 326 - 2646 + 6434 = 4096, so sin of 90
        // degrees is exactly 1.0.
        return multiply(result, index);
    }
    public static final int max(int a,int b) {
        if (a < b) {
            return b;
        }
        return a;
    }


    /**
     * Multiplies two fixed point numbers.
     * @param a The first fixed point number.
     * @param b The second fixed point number.
     * @return a*b.
     */
    public static final int multiply(int a, int b) {
        int m = bits;
        int mask1 = mask;

        // A whole-number operand needs only its integer part, so one int multiply gives the
        // product.
        if ((a & mask1) == 0) {
            return ((a >> m) * b);
        }

        if ((b & mask1) == 0) {
            return (a * (b >> m));
        }

        boolean sign = false;

        if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
            sign = true;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }

        // Scale the operands down while they are too large for the partial products.
        while (max(a, b) >= (1 << (31 - m))) {
            a >>= 1;
            b >>= 1;
            mask1 >>= 1;
            m--;
        }

        // Splitting each operand into integer and fraction bits keeps every partial product within
        // an int. For example, 1.5 * 2.5 is 8192 + 1024 + 2048 + 4096 = 15360, which is 3.75.
        int temp = (((a >> m) * (b >> m)) << m)
                + ((((a & mask1) * (b & mask1))) >> m)
                + ((((a & ~mask1) * (b & mask1)) >> m))
                + (((a & mask1) * ((b & ~mask1))) >> m);

        temp = temp <<(bits-m);
        if (temp < 0) {
            // Check for overflow. Overflow might not get detected
                throw new ArithmeticException("Overflow");
        }
        return ((sign) ? -temp : temp);
    }

/* -------------------------------------------------------------------------- */

    /**
     * Converts degrees to radians. 180 degrees = PI radians.
     * @param value The number to convert to radians.
     * @return The number of radians in value degrees.
     */
    public static final int toRadians(int value) {
        // For example, toRadians(90) is 12868 * 90 / 180 = 6434.
        return divide(multiply(pi, toFixed(value)), oneEighty);
    }
}
