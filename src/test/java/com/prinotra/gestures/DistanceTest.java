/*
 * Checks that the gesture distance warps time: repeating a sample costs nothing, while a move
 * along another axis costs the gap between (10,0,0) and (0,10,0), the square root of 200, 10√2.
 */
package com.prinotra.gestures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DistanceTest {

    @Test
    public void timeWarpingMatchesAStretchedGestureButNotAnotherAxis() {
        float[][] quick = {{0, 0, 0}, {10, 0, 0}, {0, 0, 0}};
        float[][] slow = {{0, 0, 0}, {10, 0, 0}, {10, 0, 0}, {0, 0, 0}};
        float[][] other = {{0, 0, 0}, {0, 10, 0}, {0, 0, 0}};
        assertEquals(0.0, GestureRecognitionService.distance(quick, slow), 1e-9);
        assertEquals(10.0 * Math.sqrt(2), GestureRecognitionService.distance(quick, other), 1e-6);
    }
}
