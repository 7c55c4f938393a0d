import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * The road ring: loadSegments closes the last Bezier segment onto the first, and buildRoad fills
 * roadFrames, totalRoadPoints points indexed modulo the ring, with unit directions to the next point.
 */
public class RoadRingTest {
    static final int ONE = 65536;
    static final int L = 30 * ONE;
    // corners of a square lap, walked counter-clockwise
    static final int[][] CORNERS = {{0, 0}, {L, 0}, {L, L}, {0, L}};

    RaceGame race = new RaceGame();

    @Before
    public void loadSquareTrack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        for (int s = 0; s < 4; s++) {
            int[] p0 = CORNERS[s];
            int[] p3 = CORNERS[(s + 1) % 4];
            // straight segments: control points at thirds; the last end point in the file is junk
            int dx = (p3[0] - p0[0]) / 3, dy = (p3[1] - p0[1]) / 3;
            int[] v = {p0[0], p0[1], ONE, p0[0] + dx, p0[1] + dy, ONE, p0[0] + 2 * dx, p0[1] + 2 * dy, ONE,
                s == 3 ? 99 * ONE : p3[0], s == 3 ? 99 * ONE : p3[1], ONE};
            for (int x : v) {
                out.writeInt(x);
            }
        }
        out.writeShort(0);
        out.writeShort(0);
        race.loadSegments(new DataReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        // as loadLevelData and initRace set up the ring: 6 points ahead, 2 behind, two per segment
        RaceGame.segmentCount = 6;
        RaceGame.roadPointCount = 2;
        RaceGame.totalRoadPoints = 8;
        RaceGame.pointSpacing = ONE / 2;
        race.roadFrames = new Vec3[8][4];
        for (Vec3[] f : race.roadFrames) {
            for (int k = 0; k < 4; k++) {
                f[k] = new Vec3();
            }
        }
        race.finishSegment = -1;
    }

    @Test
    public void aLapOfPointsStartsBehindTheLineAndClosesOntoTheFirstSegment() {
        assertEquals(4 * ONE, RaceGame.trackWrapLength);
        race.buildRoad(RaceGame.trackWrapLength - RaceGame.roadPointCount * RaceGame.pointSpacing, 0, 8);
        int h = L / 2;
        // points 0 and 1 lie on the closing segment, which must end at the start (0, 0)
        int[][] expected = {{0, L}, {0, h}, {0, 0}, {h, 0}, {L, 0}, {L, h}, {L, L}, {h, L}};
        for (int i = 0; i < 8; i++) {
            assertEquals("x" + i, expected[i][0], race.roadFrames[i][0].x);
            assertEquals("y" + i, expected[i][1], race.roadFrames[i][0].y);
            assertEquals("z" + i, ONE, race.roadFrames[i][0].z);
        }
        // the lap line is spawnInterval points past the first point of segment 0
        assertEquals(2 + race.spawnInterval, race.finishSegment);
        assertDir(0, -ONE, 1);
        assertDir(ONE, 0, 3);
        assertDir(0, ONE, 5);
        // the last point has no successor yet and borrows its predecessor's direction
        assertDir(-ONE, 0, 6);
        assertDir(-ONE, 0, 7);
    }

    @Test
    public void pointsPastTheRingEndWrapOntoItsStart() {
        race.buildRoad(RaceGame.trackWrapLength - 2 * RaceGame.pointSpacing, 0, 8);
        race.finishSegment = 0;
        race.roadFrames[0][0].set(0, 0, 0);
        race.roadFrames[1][0].set(0, 0, 0);
        race.roadFrames[7][2].set(0, 0, 0);
        // absolute points 8 and 9 are ring slots 0 and 1; the lap position 7.0 wraps to 3.0
        race.buildRoad(3 * ONE, 8, 2);
        assertEquals(L, race.roadFrames[0][0].y);
        assertEquals(L / 2, race.roadFrames[1][0].y);
        // slot 7 now points at slot 0, its new successor
        assertDir(-ONE, 0, 7);
        // the lap line is placed only while finishSegment is unset
        race.buildRoad(3 * ONE, 8, 4);
        assertEquals(0, race.finishSegment);
    }

    void assertDir(int x, int y, int i) {
        assertEquals("dx" + i, x, race.roadFrames[i][2].x, 2);
        assertEquals("dy" + i, y, race.roadFrames[i][2].y, 2);
    }
}
