/*
 * Numeric helpers for clamping, decimal rounding and sorting a touch vector into one of four
 * screen directions. getDirection turns the vector from a center to a point into an angle in
 * degrees, and Direction.get then maps that angle to a direction.
 */
package com.midavel.tools;

public class MathUtils {
    public static int constrain(int value, int min, int max) {
        // If min exceeds max the result is always min, because the lower bound is applied last.
        return Math.max(min, Math.min(max, value));
    }

    public static float constrain(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double round(double value, int precision) {
        if (precision < 0) throw new IllegalArgumentException();

        // Example: round(3.14159, 2) uses factor 100; 314.159 rounds to 314, giving 3.14.
        long factor = (long) Math.pow(10, precision);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public static Direction getDirection(float centerX, float centerY, float x2, float y2) {
        return Direction.get(getAngle(centerX, centerY, x2, y2));
    }

    private static double getAngle(float centerX, float centerY, float x2, float y2) {
        // y is flipped because screen y grows downward, so a point above the center gives a
        // positive angle. Adding PI here and 180 degrees below makes a full turn, so the result is
        // the atan2 angle in [0, 360). Example: a point straight above gives PI/2, then 270, 450
        // and finally 90.
        double angle = Math.atan2(centerY - y2, x2 - centerX) + Math.PI;
        angle = (angle * 180) / Math.PI;
        angle = 180 + angle;
        return angle % 360;
    }

    public enum Direction {
        none,
        up,
        left,
        down,
        right;

        public static Direction get(double angle) {
            // Ranges are half-open: [45,135) is up, [0,45) and [315,360) are right, and [225,315)
            // is down. The rest, from 135 up to 225, is left, so none is never returned here.
            if (inRange(angle, 45, 135)) {
                return Direction.up;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return Direction.right;
            } else if (inRange(angle, 225, 315)) {
                return Direction.down;
            }
            return Direction.left;
        }

        private static boolean inRange(double angle, float startAngle, float endAngle) {
            return angle >= startAngle && angle < endAngle;
        }

        public boolean isVertical() {
            return equals(up) || equals(down);
        }

        public boolean isHorisontal() {
            return equals(left) || equals(right);
        }
    }
}
