package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The goal frame, nets and back board of Camera.walls bouncing the ball through Vector2.
 */
public class WallTest {

    private static SoccerPlayer ball(int x, int y, int z, int vx, int vy, int vz) {
        SoccerPlayer ball = new SoccerPlayer(10);
        ball.position.set(x, y, z);
        ball.velocity.set(vx, vy, vz);
        return ball;
    }

    @Test
    public void ballRunIntoThePostComesBackIntoPlay() {
        // The ball's own tick tests it against the goal walls: straight at the left post.
        SoccerPlayer ball = ball(-12032, -71424, 0, 0, -2048, 0);
        ball.action = 1; // as after its first tick, which sets the idle action
        MatchScreen.shotFlag = 3;
        ball.update();
        // Post restitution 153/256, then one tick of rolling friction 230/256.
        assertEquals(0, ball.velocity.x);
        // 2048*153/256 is 1224, and 1224*230/256 is 1099; the delta of 2 allows for where the
        // integer rounding falls.
        assertEquals(2048 * 153 / 256 * 230 / 256, ball.velocity.y, 2);
        assertTrue(ball.position.y > -71424);
        // The post contact must clear the flag that was set to 3 before the tick.
        assertEquals(0, MatchScreen.shotFlag);
    }

    @Test
    public void planesReflectTheCrossingAxisAndDampAll() {
        // Back board (constant y, 51/256), crossed this tick.
        SoccerPlayer ball = ball(0, -80000, 0, 512, -1024, 0);
        assertEquals(0, Camera.walls[14].collide(ball));
        // The board lies at y = -80640. The ball was heading for -81024 and is left 256 in front
        // of the board, at -80384.
        assertEquals(-80640 + 256, ball.position.y);
        // 1024*51>>8 is 204. It is now positive, so the ball moves away from the board. The x
        // speed is damped too: 512 becomes 102.
        assertEquals(1024 * 51 >> 8, ball.velocity.y);
        assertEquals(512 * 51 >> 8, ball.velocity.x);

        // Side net (constant x, 25/256), hit from inside the goal.
        ball = ball(-11000, -75000, 0, -2048, 0, 0);
        assertEquals(0, Camera.walls[1].collide(ball));
        assertEquals(-12032 + 256, ball.position.x);
        assertEquals(2048 * 25 >> 8, ball.velocity.x);

        // Roof net (constant z, 25/256), hit from below: the ball drops back.
        ball = ball(0, -75000, 6000, 0, 0, 1024);
        assertEquals(0, Camera.walls[3].collide(ball));
        // The ball would reach 7024, past the roof at 6912, so it is put back 896 below the roof,
        // at 6016.
        assertEquals(6912 - 896, ball.position.z);
        assertEquals(-1024 * 25 >> 8, ball.velocity.z);

        // Moving away from the board: no hit, nothing changed.
        ball = ball(0, -80000, 0, 0, 1024, 0);
        // A result of -1 means no contact, and the velocity is left as it was.
        assertEquals(-1, Camera.walls[14].collide(ball));
        assertEquals(1024, ball.velocity.y);
    }

    @Test
    public void barsReflectAboutTheContactNormal() {
        // Crossbar hit from below: the vertical speed turns over.
        SoccerPlayer ball = ball(0, -73728, 4352, 0, 0, 2048);
        assertEquals(0, Camera.walls[6].collide(ball));
        assertEquals(0, ball.velocity.y);
        assertEquals(-2048 * 153 / 256, ball.velocity.z, 2);

        // Off-centre on the post: glances off to +x, the speed kept but for the damping.
        ball = ball(-12032 + 600, -71168, 0, 0, -2048, 0);
        assertEquals(0, Camera.walls[4].collide(ball));
        assertTrue(ball.velocity.x > 0 && ball.velocity.y > 0);
        // Only the direction changes. The speed after damping is 1224, within 12 for integer
        // rounding.
        assertEquals(2048 * 153 / 256, ball.velocity.length(), 12);

        // Passing wide of the post: no hit.
        ball = ball(-12032 + 2000, -71168, 0, 0, -2048, 0);
        assertEquals(-1, Camera.walls[4].collide(ball));
        assertEquals(-2048, ball.velocity.y);
    }
}
