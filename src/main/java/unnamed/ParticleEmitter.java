package unnamed;

import java.util.Vector;

/**
 * Emitter that updates and renders particle effects in two styles.
 */
public class ParticleEmitter {

    /**
     * Static style rows hold x, y, streak end x, streak end y, vertical step, spawn countdown and
     * a visible flag. Dynamic style rows hold x, y, square size, direction type, vertical step,
     * age and horizontal step.
     */
    public static final int KIND_STATIC = 0;
    public static final int KIND_DYNAMIC = 1;

    /** Parameter index for {@link #setSpeed}. */
    public static final int PARAM_SPEED = 0;
    /** Parameter index for {@link #setCount}. */
    public static final int PARAM_COUNT = 1;
    /** Parameter index for {@link #setEmitRate}. */
    public static final int PARAM_EMIT_RATE = 2;
    /** Parameter index for {@link #setSpawnSpread}. */
    public static final int PARAM_SPAWN_SPREAD = 3;
    /** Parameter index for {@link #setVelocityX}. */
    public static final int PARAM_VELOCITY_X = 4;
    /** Parameter index for {@link #setColor}. */
    public static final int PARAM_COLOR = 5;
    /** Parameter index for {@link #setSizeStep}. */
    public static final int PARAM_SIZE_STEP = 6;
    /** Parameter index also handled by {@link #setSizeStep}. */
    public static final int PARAM_EXTRA = 7;
    /** Parameter index for {@link #setExpireTime}. */
    public static final int PARAM_EXPIRE_TIME = 8;

    /** Shared RNG for particle initialization and variation. */
    private static final LinearRandom random =
        new LinearRandom(GameUtil.now());

    /** Spawned secondary particles of the static style. */
    private Vector particles = new Vector();
    /** Last processed frame for secondary particle aging. */
    private int lastFrameId = Integer.MIN_VALUE;
    /** Particle style (static or dynamic). */
    private int mode;
    /** Base vertical step of the particles. */
    private int emitRate;
    /** Random extra on the vertical step, in percent. */
    private int spawnSpread;
    /** Horizontal velocity applied to particles. */
    private int velocityX;
    /** Draw color. */
    private int color;
    /** Length or size parameter depending on mode. */
    private int speed;
    /** Particle count. */
    private int count;
    /** Maximum number of spawned secondary particles. */
    private int maxParticles;
    /** Lifetime of spawned secondary particles. */
    private int sizeStep;
    /** Expiration time; -1 for never. */
    private int expireTime;
    /** Per-particle attribute rows. */
    private short[][] particleData;

    /**
     * Creates a particle emitter with initialized data arrays.
     */
    public ParticleEmitter(int mode, int speed, int count, int emitRate,
        int spawnSpread, int velocityX, int color, int sizeStep, int maxParticles, int expireTime) {
        this.mode = mode;
        this.emitRate = emitRate;
        this.spawnSpread = spawnSpread;
        this.velocityX = velocityX;
        this.color = color;
        this.speed = speed;
        this.count = count;
        this.maxParticles = maxParticles;
        this.sizeStep = sizeStep;
        this.expireTime = expireTime;
        // count must not be negative here. Unlike setCount, nothing clamps it before allocation.
        particleData = new short[7][count];
        initRange(0, count);
    }

    /** Initializes one particle's position. */
    private void initParticle(int index) {
        int currentMode = mode;
        // Dynamic particles only get a random position here. Size and step come from
        // randomizeSpeeds.
        if (currentMode != KIND_STATIC) {
            if (currentMode == KIND_DYNAMIC) {
                particleData[0][index] = (short)random.nextInt(GameCanvas.viewWidth);
                particleData[1][index] = (short)random.nextInt(GameCanvas.viewHeight);
            }
            return;
        }
        particleData[0][index] = (short)random.nextInt(GameCanvas.viewWidth);
        particleData[1][index] = (short)random.nextInt(GameCanvas.viewHeight);
        // A static particle is a streak from its position, offset by velocityX across and speed
        // down, and it starts visible.
        short[] row = particleData[2];
        row[index] =
            (short)(particleData[0][index] + velocityX);
        row = particleData[3];
        row[index] =
            (short)(particleData[1][index] + speed);
        row = particleData[6];
        row[index] = 1;
    }

    /** Initializes particles in a range [startIndex, endIndex). */
    private void initRange(int startIndex, int endIndex) {
        for (int i = startIndex; i < endIndex; ++i) {
            initParticle(i);
        }
        // Steps are re-rolled for every particle, not just this range, and spawned rings are
        // cleared.
        randomizeSpeeds();
    }

    /** Resets particle lifetimes based on current screen size. */
    private void resetLifetimes() {
        int currentMode = mode;
        if (currentMode != KIND_STATIC) {
            if (currentMode == KIND_DYNAMIC) {
                particles.removeAllElements();
            }
            return;
        }
        for (int i = 0; i < count; ++i) {
            int height = GameCanvas.viewHeight;
            short s = particleData[3][i];
            // The countdown is random below the room left under the streak end. With no room it is
            // 32767, the short maximum, which puts off spawning.
            if (height - s > 0) {
                particleData[5][i] =
                    (short)random.nextInt(height - s);
            } else {
                particleData[5][i] = 32767;
            }
        }
        particles.removeAllElements();
    }

    /** Chooses a size between full and half speed. */
    private void resetSpeed(int index) {
        // Size is either speed or speed/2, so speed 5 gives 5 or 2.
        if (random.nextInt(2) == 0) {
            particleData[2][index] = (short)speed;
        } else {
            particleData[2][index] =
                (short)(speed / 2);
        }
        resetDirection(index);
    }

    /** Randomizes direction type and horizontal step for a particle. */
    private void resetDirection(int index) {
        // Type 0 keeps velocityX, type 1 steps one further from zero, type 2 one nearer. velocityX
        // 3 gives 3, 4, 2; -3 gives -3, -4, -2; 0 gives 0, 1, -1. Age restarts at 0.
        particleData[3][index] =
            (short)random.nextInt(3);
        particleData[5][index] = 0;
        int s = particleData[3][index];
        if (s != 0) {
            if (s != 1) {
                if (s == 2) {
                    short[] row = particleData[6];
                    int i = velocityX;
                    row[index] =
                        (short)(i >= 0 ? i - 1 : i + 1);
                }
            } else {
                short[] row = particleData[6];
                int i = velocityX;
                row[index] =
                    (short)(i >= 0 ? i + 1 : i - 1);
            }
        } else {
            particleData[6][index] =
                (short)velocityX;
        }
    }

    /** Assigns vertical steps based on the current spawn settings. */
    private void randomizeSpeeds() {
        int currentMode = mode;
        if (currentMode != KIND_STATIC) {
            if (currentMode == KIND_DYNAMIC) {
                for (int i = 0; i < count; ++i) {
                    // The extra's bound is spawnSpread percent of emitRate, plus 1. emitRate 4
                    // with spread 50 gives bound 3. Spread 10 gives 40/100 = 0, so the bound is 1.
                    particleData[4][i] =
                        (short)(emitRate +
                            random.nextInt((spawnSpread * emitRate / 100) + 1));
                    resetSpeed(i);
                }
            }
        } else {
            for (int i = 0; i < count; ++i) {
                particleData[4][i] =
                    (short)(emitRate +
                        random.nextInt((spawnSpread * emitRate / 100) + 1));
            }
        }
        // In static style this also re-rolls countdowns from the streak ends set in initParticle.
        resetLifetimes();
    }

    /** Sets horizontal velocity. */
    public void setVelocityX(int value) {
        velocityX = value;
    }

    /** Applies a single parameter update by index. */
    public void setParam(int param, int value) {
        // Indices 6 and 7 both set sizeStep. Unknown indices are ignored, and maxParticles has no
        // index.
        switch (param) {
            case PARAM_SPEED:
                setSpeed(value);
                break;
            case PARAM_COUNT:
                setCount(value);
                break;
            case PARAM_EMIT_RATE:
                setEmitRate(value);
                break;
            case PARAM_SPAWN_SPREAD:
                setSpawnSpread(value);
                break;
            case PARAM_VELOCITY_X:
                setVelocityX(value);
                break;
            case PARAM_COLOR:
                setColor(value);
                break;
            case PARAM_SIZE_STEP:
                setSizeStep(value);
                break;
            case PARAM_EXTRA:
                setSizeStep(value);
                break;
            case PARAM_EXPIRE_TIME:
                setExpireTime(value);
        }
        return;
    }

    /** Updates particle positions and lifetimes; clears the active emitter once expired. */
    public void update() {
        // Once expired, the global active emitter is cleared whichever emitter it is, and nothing
        // moves.
        if ((-1 != expireTime) &&
            Downloader.currentTime() > expireTime) {
            GameCanvas.particles = null;
            return;
        }

        int currentMode = mode;
        if (currentMode == KIND_STATIC) {
            for (int i = 0; i < count; i++) {
                // Both streak ends move together, so the streak keeps its shape.
                particleData[0][i] += velocityX;
                particleData[1][i] += particleData[4][i];
                particleData[2][i] += velocityX;
                particleData[3][i] += particleData[4][i];

                // The countdown falls by the vertical step. A spawn happens only while fewer than
                // maxParticles rings exist.
                particleData[5][i] -= particleData[4][i];
                boolean respawn;
                if ((particleData[5][i] <= 0) && (particles.size() < maxParticles)) {
                    particleData[6][i] = 0;

                    // A ring entry holds the spawn point, the scroll at spawn, lifetime sizeStep
                    // and age 0. The streak stays hidden until it wraps.
                    short[] entry = {
                        particleData[2][i],
                        particleData[3][i],
                        (short) GameState.scrollX,
                        (short) GameState.scrollY,
                        (short) sizeStep,
                        0
                    };
                    particles.addElement(entry);
                    respawn = true;
                } else {
                    respawn = false;
                }

                // Wrap around the screen edges
                if (particleData[1][i] > GameCanvas.viewHeight) {
                    particleData[1][i] = (short) (particleData[1][i] - GameCanvas.viewHeight);
                    particleData[6][i] = 1;
                    respawn = true;
                } else if (velocityX >= 0) {
                    if (particleData[0][i] > GameCanvas.viewWidth) {
                        particleData[0][i] = (short) (particleData[0][i] - GameCanvas.viewWidth);
                        particleData[6][i] = 1;
                        respawn = true;
                    }
                } else if (velocityX < 0) {
                    if (particleData[0][i] < 0) {
                        particleData[0][i] = (short) (particleData[0][i] + GameCanvas.viewWidth);
                        particleData[6][i] = 1;
                        respawn = true;
                    }
                }

                // A spawn or a wrap rebuilds the streak end and rolls a new countdown.
                if (respawn) {
                    particleData[2][i] = (short) (particleData[0][i] + velocityX);
                    short endY = (short) (particleData[1][i] + speed);
                    particleData[3][i] = endY;
                    int height = GameCanvas.viewHeight;
                    if (height - endY > 0) {
                        particleData[5][i] = (short) random.nextInt(height - endY);
                    } else {
                        particleData[5][i] = 32767;
                    }
                }
            }
        } else if (currentMode == KIND_DYNAMIC) {
            for (int i = 0; i < count; ++i) {
                // Age counts ticks, and the direction is re-rolled once age exceeds
                // speed*emitRate. For example, speed 4 and emitRate 3 re-roll at age 13.
                particleData[5][i] =
                    (short)(particleData[5][i] + 1);
                if (particleData[5][i] > (speed * emitRate)) {
                    resetDirection(i);
                }
                short[] row = particleData[0];
                row[i] =
                    (short)(row[i] + particleData[6][i]);
                row = particleData[1];
                row[i] =
                    (short)(row[i] + particleData[4][i]);
                int height = GameCanvas.viewHeight;
                // The bottom wrap and each side wrap re-roll size and direction.
                if (row[i] > height) {
                    row[i] =
                        (short)(row[i] - height);
                    resetSpeed(i);
                } else {
                    if (particleData[6][i] >= 0 &&
                            particleData[0][i] > GameCanvas.viewWidth) {
                        row = particleData[0];
                        row[i] =
                            (short)(row[i] - GameCanvas.viewWidth);
                        resetSpeed(i);
                    }
                    if (particleData[6][i] < 0 &&
                            particleData[0][i] < 0) {
                        row = particleData[0];
                        row[i] =
                            (short)(row[i] + GameCanvas.viewWidth);
                        resetSpeed(i);
                    }
                }
            }
        }
    }

    /** Renders particles based on the emitter mode. */
    public void paint(CanvasPainter painter) {
        int currentMode = mode;
        if (currentMode != KIND_STATIC) {
            if (currentMode == KIND_DYNAMIC) {
                painter.setColor(color);
                for (int i = 0; i < count; i++) {
                    short size = particleData[2][i];
                    painter.fillRect(particleData[0][i], particleData[1][i], size, size);
                }
            }
            return;
        }
        painter.setColor(color);
        for (int i = 0; i < count; ++i) {
            // Only streaks flagged visible are drawn; a streak hidden by a spawn waits for a wrap.
            if (particleData[6][i] == 1) {
                painter.drawLine(particleData[0][i], particleData[1][i],
                        particleData[2][i], particleData[3][i]);
            }
        }
        int size = particles.size();
        Vector alive = new Vector();
        int frame = GameCanvas.frameCount;
        boolean advance;
        // Rings age once per distinct frameCount, so extra draws in the same frame do not age
        // them.
        if (frame != lastFrameId) {
            advance = true;
        } else {
            advance = false;
        }
        if (advance) {
            lastFrameId = frame;
        }
        for (int i = 0; i < size; i++) {
            short[] entry = (short[]) particles.elementAt(i);
            if (advance) {
                entry[5]++;
            }
            // Keep entries until their age reaches their lifetime
            if (entry[5] < entry[4]) {
                alive.addElement(entry);
                short age = entry[5];
                // Rings younger than 2 are kept but not drawn. Arc width is the age and height is
                // age/2.
                if (age >= 2) {
                    // The offset is the scroll change since spawn, scaled by viewWidth/frameWidth
                    // on both axes. Spawn scroll 10 above the current one, at 320/160, shifts by
                    // +20.
                    painter.strokeArc(
                            entry[0] + (entry[2] - GameState.scrollX) * GameCanvas.viewWidth
                                    / GameCanvas.frameWidth,
                            entry[1] + (entry[3] - GameState.scrollY) * GameCanvas.viewWidth
                                    / GameCanvas.frameWidth,
                            age, age / 2, 0, 360);
                }
            }
        }
        // Expired rings drop out because only live entries are kept.
        particles = alive;
    }

    /** Returns the draw color. */
    public int getColor() {
        return color;
    }

    /** Returns the particle count. */
    public int getCount() {
        return count;
    }

    /** Returns the size step value. */
    public int getSizeStep() {
        return sizeStep;
    }

    /** Returns the maximum spawned particles. */
    public int getMaxParticles() {
        return maxParticles;
    }

    /** Returns the expiration time. */
    public int getExpireTime() {
        return expireTime;
    }

    /** Returns the base particle speed. */
    public int getSpeed() {
        return speed;
    }

    /** Returns the emit rate. */
    public int getEmitRate() {
        return emitRate;
    }

    /** Returns the spawn spread percentage. */
    public int getSpawnSpread() {
        return spawnSpread;
    }

    /** Returns the horizontal velocity value. */
    public int getVelocityX() {
        return velocityX;
    }

    /** Sets the draw color. */
    public void setColor(int value) {
        color = value;
    }

    /**
     * Sets the particle count, reallocating arrays and initializing new particles.
     *
     * @param newCount new particle count
     */
    public void setCount(int newCount) {
        if (newCount < 0) {
            newCount = 0;
        }
        // Growing copies every row and initializes only the new slots, though randomizeSpeeds then
        // re-rolls steps for all particles. Shrinking truncates and leaves spawned rings alone.
        if (newCount > count) {
            for (int i = 0; i < particleData.length; i++) {
                short[] arr = new short[newCount];
                System.arraycopy(particleData[i], 0, arr, 0,
                        particleData[i].length);
                particleData[i] = arr;
            }
            int oldCount = count;
            count = newCount;
            initRange(oldCount, newCount);
        } else {
            for (int i = 0; i < particleData.length; i++) {
                short[] arr = new short[newCount];
                System.arraycopy(particleData[i], 0, arr, 0, newCount);
                particleData[i] = arr;
            }
            count = newCount;
        }
        return;
    }

    /** Sets the size step value and refreshes lifetimes. */
    public void setSizeStep(int newValue) {
        int value = 0;
        if (newValue >= 0) {
            value = newValue;
        }
        sizeStep = value;
        resetLifetimes();
    }

    /** Sets the maximum spawned particles. */
    public void setMaxParticles(int value) {
        maxParticles = value;
    }

    /** Sets the expiration time. */
    public void setExpireTime(int value) {
        expireTime = value;
    }

    /** Sets base particle speed with a lower bound of zero. */
    public void setSpeed(int newValue) {
        int value = 0;
        if (newValue >= 0) {
            value = newValue;
        }
        // Existing particles keep their size and streak length until a respawn or resetSpeed.
        speed = value;
    }

    /** Sets emit rate and refreshes particle speeds. */
    public void setEmitRate(int newValue) {
        int value = 0;
        if (newValue >= 0) {
            value = newValue;
        }
        emitRate = value;
        randomizeSpeeds();
    }

    /** Sets spawn spread percentage and refreshes particle speeds. */
    public void setSpawnSpread(int newValue) {
        int value = 0;
        if (newValue >= 0) {
            value = newValue;
        }
        spawnSpread = value;
        randomizeSpeeds();
    }

}
