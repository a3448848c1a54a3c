/*
 * Draws the race HUD: a speedometer panel centred at the bottom of the screen with a needle, gear,
 * lap time, lap and position digits, plus a timed banner, a centred message and corner hint
 * images. Every layout offset comes from row 2 of layouts, added to panelX and panelY. The first
 * instance built is kept in instance for other code to reach. tick must run once per frame to
 * expire timed banners and the blink, and isChanged reports whether state moved since the last
 * tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {

    public static HudRenderer instance;
    private Image[] digitImages;
    // Layout offsets per screen size; only row 2 is used
    private static final int[][] layouts = {{71, 29, 58, 16, 10, 10, 37, 24, 101, 24, 111, 95, 10, 10, 117, 3, 4, 8, 24, 8, 1,
            2}, {95, 31, 82, 18, 20, 10, 54, 26, 136, 26, 148, 133, 10, 17, 158, 3, 4, 18, 25, 8, 1, 2},
            {127, 31, 114, 18, 52, 10, 86, 26, 168, 26, 180, 165, 10, 49, 190, 3, 4, 50, 25, 8, 1, 2},
            {191, 59, 170, 38, 48, 19, 116, 46, 266, 46, 284, 257, 19, 44, 307, 6, 10, 51, 47, 7, 2, 4}};
    /**
     * Maps states 0..4 to string indices; states 3 and 4 share a string, and state must be -1 or
     * 0..4.
     */
    private static final int[] stateMessages = {204, 205, 206, 207, 207};

    public int iconWidth;
    public int iconHeight;
    public int state;
    public int prevState;
    private int stateTimer;
    private int stateDuration;
    public int gear;
    public int width;
    public int height;
    public int panelX;
    public int panelY;
    public static int digitWidth;
    private boolean allowFinalMessage;
    private int leftHint;
    private int rightHint;
    private int blinkTimer;
    /**
     * Values above zero show that string's message box.
     */
    public int messageId = -1;

    /**
     * Fills left, top, right, bottom; with the panel at 0, 0 the result is 49, 3, 190, 4.
     */
    public final void getBounds(int[] bounds) {
        bounds[0] = this.panelX + layouts[2][13] + 0;
        bounds[2] = this.panelX + layouts[2][14] + 0;
        bounds[1] = this.panelY + layouts[2][15];
        bounds[3] = this.panelY + layouts[2][16];
    }

    public HudRenderer(int width, int height) {
        if (instance == null) {
            // Only the first instance becomes the shared one.
            instance = this;
        }
        try {
            this.digitImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                this.digitImages[i] = Image.createImage("/hud/num_" + i + ".png");
            }
            // Static and taken from digit 0, so all digit images are laid out at that width.
            digitWidth = this.digitImages[0].getWidth();
            this.state = -1;
            this.prevState = -1;
            for (int l = 0; l < 4; l++) {
                Image icon;
                if ((icon = GameMain.loadImage(8 + l)).getWidth() > this.iconWidth) {
                    this.iconWidth = icon.getWidth();
                }
                if (icon.getHeight() > this.iconHeight) {
                    this.iconHeight = icon.getHeight();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        new ScratchHolder();
        this.stateTimer = -1;
        this.stateDuration = -1;
        this.gear = 0;
        this.width = width;
        this.height = height;
        // Subtraction binds before the shift, so a 200-wide panel on a 240-wide screen gives x 20.
        this.panelX = this.width - GameMain.loadImage(16).getWidth() >> 1;
        this.panelY = this.height - GameMain.loadImage(16).getHeight();
        this.allowFinalMessage = false;
        this.blinkTimer = 0;
        this.resetHints();
    }
    private void setState(int state) { this.prevState = this.state; this.state = state; }
    public final void setStateTimed(int state, int duration) {
        // State 4 is dropped unless allowFinalMessage is set.
        if (state != 4 || this.allowFinalMessage) {
            this.setState(state);
            // Duration is kept alongside the countdown for the slide animation.
            this.stateDuration = this.stateTimer = duration;
        }
    }

    public final boolean isChanged() { return this.prevState != this.state; }
    public final void tick(int dt) {
        // Copied first, so isChanged is true after tick only if setState ran since the previous
        // tick.
        this.prevState = this.state;
        if (this.stateTimer >= 0) {
            // The banner timer always loses 50 per tick whatever dt is. Only the blink timer uses
            // dt. A timer of -1 means the banner never times out.
            this.stateTimer -= 50;
            // A 2000 ms banner reaches 0 after 40 ticks and expires on the 41st.
            if (this.stateTimer < 0) {
                this.setState(-1);
                this.stateDuration = -1;
            }
        }

        if (this.blinkTimer > 0) {
            this.blinkTimer -= dt;
        }

    }
    private void drawBlink() {
        // The image shows while blinkTimer/200 is odd, so from startBlink's 1399 it is hidden
        // until the timer drops below 1200, then alternates every 200 ms of dt.
        if (this.blinkTimer > 0 && (this.blinkTimer / 200 & 1) != 0) {
            GameMain.g.drawImage(GameMain.loadImage(33), this.panelX + 0 + layouts[2][17], this.panelY + layouts[2][18], 20);
        }

    }
    public final void startBlink() { this.blinkTimer = 1399; }

    public final void draw(Graphics graphics, boolean isActive, int speed, int maxSpeed, long lapTime, boolean nitroReady) {
        // Lap and position are passed as -1, so neither is drawn.
        this.drawAll(graphics, isActive, speed, maxSpeed, lapTime, -1, nitroReady, -1, -1);
    }
    public final void drawAll(Graphics graphics, boolean isActive, int speed, int maxSpeed, long lapTime, int currentLapNum, boolean nitroReady, int currentPosition, int totalRacers) {
        int baseX = this.panelX;
        int baseY = this.panelY;
        graphics.drawImage(GameMain.loadImage(16), baseX, baseY, 20);
        if (nitroReady) {
            graphics.drawImage(GameMain.loadImage(17), baseX + 0 + layouts[2][2], baseY + layouts[2][3], 20);
        }

        this.drawBlink();
        drawNeedle(graphics, speed, maxSpeed, baseX, baseY);
        // Gear, banner, time, lap and position appear only when active; message and hints always
        // draw.
        if (isActive) {
            drawDigits(this.gear, 1, graphics, baseX + 0 + layouts[2][6], baseY + layouts[2][7]);
            this.drawStateMessage();
            drawTime(graphics, (int) lapTime, baseX + 0 + layouts[2][4], baseY + layouts[2][5]);
            this.drawLap(currentLapNum);
            this.drawPair(currentPosition, totalRacers);
        }

        this.drawMessage();
        this.drawHints();
    }

    private void drawPair(int cur, int total) {
        if (total <= 0) { return; }
        // A position of 0 is shown as 1.
        if (cur == 0) { cur = 1; }
        int baseX = this.panelX;
        int baseY = this.panelY;
        drawDigits(cur, 1, GameMain.g, baseX + 0 + layouts[2][8], baseY + layouts[2][9]);
        drawDigits(total, 1, GameMain.g, baseX + 0 + layouts[2][10], baseY + layouts[2][9]);
    }

    private void drawStateMessage() {
        if (this.state != -1) {
            String message = GameMain.strings[stateMessages[this.state]];
            int y = 5;
            int fontHeight = TextRenderer.getGlyphSize();
            // Slide the message in at the start and out at the end of its display time
            if (this.stateTimer >= 0 && this.stateDuration > 0) {
                // Over the first 256 ms y slides from -fontHeight down to 5 and over the last 256
                // ms back out. With fontHeight 10 and 128 ms in, y = -10 + (15*128 >> 8) = -3.
                // Banners with timer -1 stay at 5.
                if (this.stateTimer > this.stateDuration - 256) {
                    y = -fontHeight + ((5 + fontHeight) * (this.stateDuration - this.stateTimer) >> 8);
                } else if (this.stateTimer < 256) {
                    y = -fontHeight + ((5 + fontHeight) * this.stateTimer >> 8);
                }
            }

            TextRenderer.drawString(message, GameMain.g, this.width - TextRenderer.textWidth(message) >> 1, y, 20);
        }
    }
    private void drawLap(int currentLap) {
        if (currentLap >= 0) {
            // Drawn as four zero-padded digits.
            drawDigits(currentLap, 4, GameMain.g, this.panelX + 0 + layouts[2][11], this.panelY + layouts[2][12]);
        }

    }


    /**
     * Defaults to images 28 and 29; a hint id of 0 or less hides that corner.
     */
    public final void resetHints() { this.setHints(28, 29); }
    public final void setHints(int id1, int id2) {
        this.leftHint = id1;
        this.rightHint = id2;
    }
    private void drawHints() {
        int x;
        int y;
        if (this.leftHint > 0) {
            Image img1 = GameMain.loadImage(this.leftHint);
            x = 0 + 1;
            y = GameMain.canvasScreenHeight - img1.getHeight() - 1;
            GameMain.g.drawImage(img1, x, y, 20);
        }

        if (this.rightHint > 0) {
            Image img2 = GameMain.loadImage(this.rightHint);
            x = GameMain.canvasScreenWidth - img2.getWidth() - 1;
            y = GameMain.canvasScreenHeight - img2.getHeight() - 1;
            GameMain.g.drawImage(img2, x, y, 20);
        }

    }
    private void drawMessage() {
        if (this.messageId > 0) {
            String[] lines = GameMain.splitStrings(this.messageId, GameMain.canvasScreenWidth - 14);
            // Starts at half the screen height minus half the lines' height: 4 lines of 12 pixels
            // on a 320-high screen start at 136.
            int boxHeight = (lines.length >> 1) * TextRenderer.getLineHeight();
            TextRenderer.drawLines(lines, 0, 0, GameMain.g, 7, (GameMain.canvasScreenHeight >> 1) - boxHeight, GameMain.canvasScreenWidth - 14, GameMain.canvasScreenHeight, 19, true);
        }

    }

    private void drawTime(Graphics graphics, int durationMs, int x, int y) {
        // Negative times show as zero and minutes cap at 99: 83456 ms draws 01, 23, 45.
        if (durationMs < 0) { durationMs = 0; }
        long duration = durationMs;
        int seconds = (int) (duration / 1000L);
        int centiseconds = (int) (duration - seconds * 1000) / 10;
        int minutes = seconds / 60;
        int remainSeconds = seconds - minutes * 60;
        if (minutes > 99) {
            minutes = 99;
        }
        drawDigits(minutes, 2, graphics, x, y);
        // Each group is two digit slots plus a gap, so the next group starts 2 + 2*(digitWidth +
        // 1) further right.
        int nextX = x + (layouts[2][21] + 2 * (digitWidth + layouts[2][20]));
        drawDigits(remainSeconds, 2, graphics, nextX, y);
        drawDigits(centiseconds, 2, graphics, nextX + (layouts[2][21] + 2 * (digitWidth + layouts[2][20])), y);
    }

    /**
     * Right-aligned: starts at the last slot and steps left, drawing low digits first and zeros
     * once the value runs out. Value 7 in two slots draws 07, 123 in two slots draws 23, and zero
     * or a negative value draws all zeros.
     */
    private void drawDigits(int value, int digits, Graphics graphics, int x, int y) {
        int numDigits = 0;
        for (int rest = value; rest > 0; ++numDigits) {
            rest /= 10;
        }

        x += (digitWidth + layouts[2][20]) * (digits - 1);
        for (int l = 0; l < digits; x -= digitWidth + layouts[2][20]) {
            if (l >= numDigits) {
                graphics.drawImage(this.digitImages[0], x, y, 20);
            } else {
                graphics.drawImage(this.digitImages[value % 10], x, y, 20);
                value /= 10;
            }
            ++l;
        }
    }
    private static void drawNeedle(Graphics graphics, int value, int max, int baseX, int baseY) {
        // The magnitude is clamped to max and spread over 2560 angle units from 768, so half of
        // max gives 2048.
        int angle = 768 + Math.min(value < 0 ? -value : value, max) * 2560 / max;
        int cosValue = GameMain.cos(angle);
        int sinValue = GameMain.sin(angle);
        int x1 = baseX + layouts[2][0] + 0;
        int y1 = baseY + layouts[2][1];
        int shift = layouts[2][19];
        // Sine and cosine are shifted right by column 19 to set the needle length from the pivot.
        int endX = x1 - (sinValue >> shift);
        int endY = y1 + (cosValue >> shift);
        graphics.setColor(-65536);
        graphics.drawLine(x1, y1, endX, endY);
    }

    public static void drawIcon(int id, int id2, Graphics graphics, int x, int y) {
        Image img = GameMain.loadImage(id);
        graphics.drawImage(img, x, y, 20);
        // A negative id2 draws no overlay; otherwise image 12+id2 is centred on the base image's
        // bottom-left corner.
        if (id2 >= 0) {
            Image img2 = GameMain.loadImage(12 + id2);
            graphics.drawImage(img2, x - (img2.getWidth() >> 1), y + img.getHeight() - (img2.getHeight() >> 1), 20);
        }

    }
}
