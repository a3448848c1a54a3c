/*
 * Runs a menu front end on top of MenuController, in which each screen and each item is a byte
 * array whose slots hold the cursor, bottom row, list mode, soft keys, labels, flags and a Level
 * reference. refreshItems fills a screen from Level, CarState and GameMain data when the screen
 * changes. commitPending reacts to a chosen item by switching screens, running blocking network
 * requests or setting bits in doneMask. paint draws the title, icons, soft keys and a sliding,
 * scrolling item list each frame. Four ranges of item ids map to level groups, linked to screens
 * 12 to 15 through menuLinkTable and submenuTable. The fields savedMenuId, pendingMenuId,
 * pendingItemId and selectedIndex carry state between showSelectionList, commitPending and
 * refreshItems.
 */
package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenuScreen extends MenuController
{
    /**
     * Indices into GameMain.strings, picked by slots 6 and 7 of the current screen in
     * drawSoftKeyLabels, so those slots must be -1 or 0 to 2.
     */
    private static final int[] softKeyLabelIds = { 23, 217, 218 };

    /**
     * Rows of (screen id, item id). Each of screens 12 to 15 owns five consecutive item ids from
     * its section start. checkNextStep treats the row after a match as the next item, which may be
     * on the next screen. buildHintText reads all rows of one screen.
     */
    private static final int[][] menuLinkTable =
    {
        {12, 47}, {12, 48}, {12, 49}, {12, 50}, {12, 51},
        {13, 58}, {13, 59}, {13, 60}, {13, 61}, {13, 62},
        {14, 69}, {14, 70}, {14, 71}, {14, 72}, {14, 73},
        {15, 80}, {15, 81}, {15, 82}, {15, 83}, {15, 84}
    };

    /**
     * Row n belongs to screen 12 + n and lists item ids past the first five of that section.
     * buildHintText unlocks their levels, and canUseSelection tests focusedId against them.
     */
    private static final int[][] submenuTable =
    {
        {52, 53},
        {63, 64},
        {74, 75},
        {85, 86, 87}
    };

    /**
     * Inclusive item-id ranges, each ten ids long. For example, group 1 covers 58 to 67.
     * focusChanged, commitPending and refreshItemGroup all index these two arrays together by
     * group number 0 to 3.
     */
    private static final int[] sectionStarts = {47, 58, 69, 80};

    private static final int[] sectionEnds   = {56, 67, 78, 89};

    /**
     * Screen id (12 to 15) most recently refreshed as a level group. It is the fallback return
     * screen for submitScore and the default for pendingMenuId.
     */
    private int savedMenuId;
    /**
     * Level index of the chosen item, or -1 when the item's slot 8 holds no reference.
     */
    public  int currentLevelIndex;
    /**
     * Rank of the level at currentLevelIndex. It keeps its previous value when that level lookup
     * returns null.
     */
    private int currentLevelRank;
    
    /**
     * Screen and item to show next, set by checkNextStep. Zero means none. refreshItems for
     * screens 12 to 15 consumes them and resets both to zero.
     */
    private int pendingMenuId;
    private int pendingItemId;
    /**
     * Last item chosen inside one of the four section ranges. exitMenu returns focus to it.
     */
    private int focusedId;

    /**
     * Car index into CarState.carIds, or -1 when no car is chosen. updateItemSlots uses it to
     * place the cursor.
     */
    public  int selectedIndex;

    private CarPreview menuRenderer;
    /**
     * Car index drawn on the previous frame of screen 22. It is reused when the current label
     * matches no car.
     */
    private int lastCarIndex;
    /**
     * topOffset and screenHeight bound the vertical band used by computeLayout, the text scroll
     * and the scroll arrows.
     */
    public  int topOffset;
    public  int screenHeight;
    /**
     * Medal image shown top right as image 2 + iconIndex. A value of -1 hides it.
     */
    private int iconIndex;
    /**
     * Star image shown top right as image starIconIndex + 8. Any negative value hides it.
     */
    private int starIconIndex;

    /**
     * Set once sendRegistration gets an answer. While it is true, refreshItems skips releaseItems
     * and assignItems. resetMenuState clears it.
     */
    private boolean awaitingResult;
    /**
     * Armed by showSelectionList and consumed once by submitScore, which returns at once when it
     * is false.
     */
    private boolean pendingDialog;
    
    /**
     * Car index drawn behind screen 1, or -1 for none.
     */
    private int overrideRenderIndex;

    /**
     * Decides whether updateSoundOption starts sound 3 (in a round) or sound 0.
     */
    private boolean inRound;

    /**
     * updateWarning sets scrollBlocked while screen 9 is still sliding in. lowTimeWarning follows
     * once that slide finishes. commitPending case 7 clears both.
     */
    private boolean scrollBlocked;
    public  boolean lowTimeWarning;

    private boolean firstEntry;

    /**
     * Layout values written by computeLayout: text width inside the 7-pixel margins, list height,
     * number of whole rows and top y of the list.
     */
    private int     listWidth;
    private int     listHeight;
    private int     visibleRows;
    /**
     * For scrollable text, scrollIndex is the first line shown and scrollPixel the offset of a
     * half-line step in progress. A scrollPixel of 0 means no step is running.
     */
    private int     scrollIndex;
    private int     scrollPixel;
    private int     scrollDirection;
    /**
     * Highest allowed scrollIndex. It is negative when the text has fewer lines than visibleRows.
     */
    private int     maxScroll;
    private int     listTop;
    /**
     * Pixel offset that eases the item list after the bottom row changes. updateScrollSpeed decays
     * it toward zero each frame.
     */
    private int     scrollSpeed = 0;
    /**
     * lastCursor and lastFocus remember the bottom row and the screen from the previous frame. -1
     * means not yet seen, so the first frame never starts an ease.
     */
    private int     lastCursor = -1;
    private int     lastFocus = -1;

    /**
     * Static, so it is shared by all instances. Setting it to 0 restarts the slide-in of the list.
     */
    private static int slideOffset = 0;

    /**
     * Scratch buffer for startQuickRace. Its 42 entries match the 42 item ids 47 to 88 scanned
     * there.
     */
    public  Level[] availableLevels = new Level[42];
    public  boolean modalOpen   = false;

    private static final int[] cancelableIds = {58, 69, 81};

    public  boolean fastScroll = false;

    /**
     * When true, updateItemSlots packs unlocked cars at the front and fills the slots left over
     * with placeholder label 212.
     */
    private static boolean introShown = true;
    /**
     * Makes ensureIntro enter screen 20 at most once per instance.
     */
    private boolean introDone = false;
    /**
     * Derived from panelHeight in the constructor. For example, with a panelHeight of 140, one
     * seventh is 20, so bandTop is 40 and bandBottom is 120.
     */
    public  int bandBottom;
    public  int bandTop;

    /**
     * Sets the initial state with no icon, car, override or pending dialog, and sets inherited
     * dialogScreen and dialogItem. It also realizes sound 0 and computes car stat ranges before
     * anything can draw stat bars.
     */
    public ItemMenuScreen(int w, int h)
    {
        super(w, h);
        menuRenderer   = new CarPreview(w, h);
        topOffset      = 0;
        iconIndex      = -1;
        screenHeight   = h;
        awaitingResult = false;
        pendingDialog  = false;
        overrideRenderIndex  = -1;
        selectedIndex       = -1;
        starIconIndex  = -1;
        inRound        = false;
        firstEntry = true;
        dialogScreen   = 31;
        dialogItem     = 14;

        int i = panelHeight / 7;
        bandTop    = 2 * i;
        bandBottom = panelHeight - i;
        GameMain.realizeSound(0);
        CarState.computeRanges();
        scrollBlocked    = false;
        lowTimeWarning = false;
    }

    /**
     * The renderer keeps this array reference. Later changes to the array show in the previews.
     */
    public final void setPreviewCars(CarState[] cars)
    {
        menuRenderer.carModels = cars;
    }

    /**
     * Marks a round as active, restarts the slide-in and opens screen 17 with the cursor on item
     * 106. Choosing item 106 later clears inRound again.
     */
    public final void beginRound()
    {
        inRound = true;
        slideOffset     = 0;
        setScreen(17);
        selectSlotFor(106);
    }

    /**
     * Opens screen 11, links it with no parent or item, and sets item 133's action to 0.
     */
    public final void openOptions()
    {
        setScreen(11);
        linkItem(11, -1, -1);
        setItemAction(133, 0);
    }

    /**
     * With real set, item 169 gets the operator label text and action 1 to screen 30. When play is
     * not allowed, item 129 is also hidden with label 2 and item 132's slot 6 is cleared. Without
     * real, the title and item 169 show community data and item 169 gets action 0.
     */
    public final void showSettings(boolean real)
    {
        setScreen(27);

        if (real)
        {
            setItemLabel(169, 3, GameMain.formatString(95, GameMain.getOperatorLabel()));
            setItemActionAndExtra(169, 1, 30);
            if(!GameMain.canPlay())
            {
                setItemLabelId(129, 2);
                getItemAt(132)[6] = 0;
            }
            else
                return;
        }
        else
        {
            setTitleId(getScreen(27), 92);
            setItemLabel(169, 3, GameMain.formatString(93, GameMain.getCommunityData()));
            setItemActionAndExtra(169, 0, 0);
        }
    }

    /**
     * After a round, it plays sound 0 when option 2 is on and returns to screen 9 at item 45.
     * Otherwise it restores the saved group screen and re-runs focusChanged so the medal icon
     * matches the restored item.
     */
    public final void exitMenu(boolean wasRound)
    {
        inRound = false;
        if(wasRound)
        {
            if(GameMain.getOption(2) != 0 && firstEntry)
                GameMain.playSound(0);
            setScreen(9);
            selectSlotFor(45);
        }
        else
        {
            setScreen(savedMenuId);
            selectSlotFor(focusedId);
            focusChanged(0, focusedId);
        }
        firstEntry = true;
    }

    /**
     * Opens screen 8, gives item 26 label 2 and sets the screen's right icon slot to 0, so
     * drawBottomIcons draws no right icon.
     */
    public final void resetSelection()
    {
        setScreen(8);
        setItemLabelId(26, 2);
        currentScreen()[8] = 0;
    }

    /**
     * Puts the cursor on item 136 when option 2 is 0, otherwise on item 137. commitPending sets
     * option 2 to 0 or 2 for those items.
     */
    public final void togglePlayMode()
    {
        setScreen(34);
        if(GameMain.getOption(2) == 0)
            selectSlotFor(136);
        else
            selectSlotFor(137);
    }

    /**
     * Writes the countdown text into strings[3] and makes it screen 34's title. When no time is
     * left, it only sets bit 0x800 of doneMask.
     */
    public final void showCountdown(long time)
    {
        if(time > 0L)
        {
            // The value rounds up to whole seconds and is capped at 10. For example, 3500 ms gives
            // 3500/1000 + 1 = 4, and 25000 ms gives 26, capped to 10.
            int seconds = (int)Math.min(10L, time / 1000L + 1L);
            GameMain.strings[3] = GameMain.formatString(203, seconds + "");
            setTitleId(getScreen(34), 3);
        }
        else
        {
            doneMask |= 0x800;
        }
    }

    /**
     * Gives item 26 label 23 and sets screen 8's right icon slot to 3, which drawBottomIcons draws
     * as image 7.
     */
    public final void markCancelled()
    {
        setItemLabelId(26, 23);
        getScreen(8)[8] = 3;
    }

    /**
     * iconIndex is saved before setScreen and written back afterwards, so the medal icon survives
     * the switch to screen 19.
     */
    public final void restoreSelection()
    {
        int savedIconIndex = iconIndex;
        setScreen(19);
        selectSlotFor(112);
        iconIndex = savedIconIndex;
    }

    /**
     * Saves a link for screen 20, then opens it with the cursor on item 128.
     */
    private void enterFinalScreen()
    {
        saveLink(20);
        setScreen(20);
        selectSlotFor(128);
    }

    public final void computeLayout()
    {
        // h is the gap between lines, which is line height minus glyph size. With a line height of
        // 12, a glyph size of 10, screenHeight 200 and topOffset 20: h is 2, visibleRows is 182/12
        // = 15, listHeight is 178, and listTop is 20 + (2 >> 1) = 21.
        int h = TextRenderer.getLineHeight() - TextRenderer.getGlyphSize();
        listWidth  = panelWidth - 14;
        visibleRows  = (screenHeight - topOffset + h) / TextRenderer.getLineHeight();
        listHeight = visibleRows * TextRenderer.getLineHeight() - h;
        // The shift applies to the whole difference, so the list is centred in the band below
        // topOffset.
        listTop = topOffset + (screenHeight - topOffset - listHeight >> 1);
    }

    private void drawScrollableText(String[] strings, Graphics g)
    {
        int y = listTop;
        // When the text is shorter than the list, it is centred vertically. For example, 3 lines
        // at line height 12 and glyph size 10 give a totalHeight of 34, so y moves down by (178 -
        // 34) >> 1 = 72.
        maxScroll = strings.length - visibleRows;
        if(maxScroll < 0)
        {
            int totalHeight = strings.length * TextRenderer.getLineHeight() - (TextRenderer.getLineHeight() - TextRenderer.getGlyphSize());
            y += listHeight - totalHeight >> 1;
        }
        TextRenderer.drawLines(strings, scrollIndex, scrollPixel, g, 7, y, listWidth, screenHeight - topOffset, 19, true);
        // The full panel clip is set before the arrows because they sit outside the text band.
        g.setClip(0, 0, panelWidth, panelHeight);
        if(scrollIndex > 0) 
            drawScrollArrow(g, 0);
        if(scrollIndex < maxScroll) 
            drawScrollArrow(g, 1);
    }

    /**
     * The image index equals dir. Direction 0 draws above topOffset and direction 1 below
     * screenHeight, centred horizontally. Anchor 20 is TOP|LEFT in MIDP Graphics.
     */
    private void drawScrollArrow(Graphics g, int dir)
    {
        Image img = GameMain.loadImage(dir);
        g.drawImage(img, panelWidth - img.getWidth() >> 1, dir == 0 ? topOffset - img.getHeight() - 1 : screenHeight + 1, 20);
    }

    /**
     * Scrolls in half-line steps over two calls. Scrolling down sets scrollPixel to half a line,
     * and the next call adds another half, which resets it and advances scrollIndex. Scrolling up
     * decrements scrollIndex at once and then shrinks scrollPixel to 0. With line height 12, down
     * goes 6, then 12, then 0 with the index plus one.
     */
    private void handleScroll(KeyState input)
    {
        if(scrollPixel != 0)
        {
            if(scrollDirection > 0)
            {
                scrollPixel += TextRenderer.getLineHeight() >> 1;
                if(scrollPixel >= TextRenderer.getLineHeight())
                {
                    scrollPixel = 0;
                    scrollIndex++;
                }
            }
            else
            {
                scrollPixel -= TextRenderer.getLineHeight() >> 1;
                if(scrollPixel <= 0) scrollPixel = 0;
            }
        }

        // A new step starts only when no step is running and the bound allows it, with key 3
        // stopping at index 0 and key 4 at maxScroll. The animation block above runs first, so a
        // step begun here first moves on the next call.
        if(input.isTriggered(3) && scrollPixel == 0 && scrollIndex > 0)
        {
            scrollIndex--;
            scrollDirection = -1;
            scrollPixel  = (TextRenderer.getLineHeight() >> 1);
        }
        if(input.isTriggered(4) && scrollPixel == 0 && scrollIndex < maxScroll)
        {
            scrollDirection = 1;
            scrollPixel = (TextRenderer.getLineHeight() >> 1);
        }
    }

    public final void handleInput(KeyState input)
    {
        // The base class handles the menu keys first, then the text scroll state is updated on
        // every call.
        super.handleInput(input);
        handleScroll(input);

    }

    /**
     * Keeps the cursor visible by adjusting slot 3, the bottom row shown. Item ids start at slot
     * 12 of the screen array.
     */
    private void clampScrollPosition()
    {
        byte[] theCarriageList = currentScreen();
        int itemHeight = TextRenderer.getLineHeight();
        int idx = listTop + listHeight - TextRenderer.getGlyphSize();
        // When the cursor is at or above the bottom row, the walk upward from slot 3 subtracts one
        // row per visible item until it passes listTop, leaving i at the topmost slot that fits.
        // List mode 2 is plain text and is skipped.
        if(super.cursor <= theCarriageList[3])
        {
            if(theCarriageList[4] == 2) return;
            int i = 0;
            for(int k = theCarriageList[3]; k >= 12 && idx >= listTop; k--)
            {
                byte[] menuItem = getItem(theCarriageList[k]);
                i = k;
                if(MenuController.getLabelId(menuItem) != 2 && menuItem[7] == 0) idx -= itemHeight;
            }
            // If the cursor is above that top slot, the window shifts up. For example, a bottom
            // row of 20, a top slot of 16 and a cursor of 14 give a new bottom row of 20 - 2 = 18.
            if(i <= super.cursor) return;
            theCarriageList[3] = (byte)(theCarriageList[3] - (i - super.cursor));
        }
        else
        {
            // A cursor below the window becomes the new bottom row.
            theCarriageList[3] = (byte)super.cursor;
        }
    }

    private void startQuickRace()
    {
        int cnt = 0;
        
        for(int i = 47; i < 89; i++)
        {
            boolean available = true;
            boolean valid;
            Level item = getItemByRef(i);
            
            // An item counts when its level has type 0 or 7 and status 1. Ids in cancelableIds are
            // kept even if their level is missing or fails that test, which can put a null into
            // availableLevels.
            if((valid = item != null && (item.typeId == 0 || item.typeId == 7) && item.status == 1) == false && !GameMain.contains(cancelableIds, i)) available = false;

            if(available)
            {
                availableLevels[cnt] = item;
                cnt++;
            }
        }
        // When nothing qualifies, it shows message 209/210 and changes no state.
        if(cnt == 0)
        {
            showMessage(209, 210);
            return;
        }
        // The choice is random among the items collected in this call. Entries of availableLevels
        // from earlier calls past cnt are ignored.
        int itemIndex = GameMain.randomIndex(cnt);
        // The chosen level is mapped back to its index, a random unlocked car is picked, and a
        // modal pending action with a dialog is raised.
        currentLevelIndex = Level.indexOf(availableLevels[itemIndex]);
        selectedIndex  = pickValidIndex();
        setPendingAction(true, true);
    }

    /**
     * Stops sound 0 when option 2 is on and always sets bit 2 of doneMask. Bit 256 is added only
     * when showDialog is set. modalOpen records whether the action came from a quick race.
     */
    private void setPendingAction(boolean modal, boolean showDialog)
    {
        if(GameMain.getOption(2) > 0) GameMain.stopSound(0);
        doneMask |= 2;
        if(showDialog) doneMask |= 256;
        modalOpen = modal;
    }

    /**
     * Draws random indices 0 to 6 until one is unlocked. At least one of them must be unlocked for
     * the loop to return.
     */
    private static int pickValidIndex()
    {
        while(true)
        {
            int idx = GameMain.randomIndex(7);
            if(Level.isUnlocked(idx)) return idx;
        }
    }

    private void drawMedalIcon(Graphics g)
    {
        // Drawn in the top-right corner with the 7-pixel margin. drawStarIcon uses the same spot,
        // so both icons overlap when both are set.
        if(iconIndex >= 0)
        {
            Image img = GameMain.loadImage(2 + iconIndex);
            g.drawImage(img, panelWidth - img.getWidth() - 7, 0, 20);
        }
    }

    private void drawStarIcon(Graphics g)
    {
        if(starIconIndex >= 0)
        {
            Image img = GameMain.loadImage(starIconIndex + 8);
            g.drawImage(img, panelWidth - img.getWidth() - 7, 0, 20);
        }
    }

    private void drawSoftKeyLabels(Graphics g)
    {
        String lsk = null;
        String rsk = null;

        byte[] theCarriageList = currentScreen();
        // Slots 6 and 7 select the left and right soft-key labels through softKeyLabelIds, and -1
        // means no label.
        if(theCarriageList[6] != -1) lsk = GameMain.strings[softKeyLabelIds[theCarriageList[6]]];
        if(theCarriageList[7] != -1) rsk = GameMain.strings[softKeyLabelIds[theCarriageList[7]]];

        int y = panelHeight - 7 - TextRenderer.getGlyphSize();
        if(lsk != null) TextRenderer.drawString(lsk, g, 7, y, 19);
        if(rsk != null)
        {
            // The right label is measured so its right edge sits 7 pixels inside the panel.
            int w = TextRenderer.textWidth(rsk);
            TextRenderer.drawString(rsk, g, panelWidth - 7 - w, y, 19);
        }
    }

    private void drawBottomIcons(Graphics g)
    {
        byte[] currentScreen = currentScreen();
        int scr = super.screen;
        // Icons replace the text labels only when neither soft-key slot is set.
        if(currentScreen[6] == -1 && currentScreen[7] == -1)
        {
            int left = -1;
            int right = -1;
            // On screen 11, the left icon (image 5) depends on slot 1 being set. On other screens
            // it is drawn everywhere except screens 0, 6, 7, 35 and 20.
            if(scr == 11 ? currentScreen[1] != -1 : (scr != 0 && scr != 6 && scr != 7 && scr != 35 && scr != 20)) left = 5;

            // Slot 8 picks the right icon: 0 draws none, 1 draws image 6, and any other value
            // draws image 7.
            switch(currentScreen[8])
            {
                case 0:  break;
                case 1:  right = 6; break;
                default: right = 7; break;
            }

            if(left >= 0)
            {
                Image img = GameMain.loadImage(left);
                int y = panelHeight - img.getHeight() - 7;
                g.drawImage(img, 7, y, 20);
            }

            if(right >= 0)
            {
                Image img = GameMain.loadImage(right);
                int x = panelWidth - img.getWidth() - 7;
                int y = panelHeight - img.getHeight() - 7;
                g.drawImage(img, x, y, 20);
            }
        }
        else
        {
            drawSoftKeyLabels(g);
        }
    }

    private void updateScrollSpeed()
    {
        int h = TextRenderer.getLineHeight();
        byte[] sc;
        // A change in the bottom row starts an ease equal to the row delta times the line height.
        // The first observation only records it.
        if((sc = currentScreen())[3] != lastCursor)
        {
            if(lastCursor != -1) scrollSpeed = (sc[3] - lastCursor) * h;
            lastCursor = sc[3];
        }

        // Switching screens cancels any ease so the new list starts in place.
        if(super.screen != lastFocus)
        {
            scrollSpeed = 0;
            lastFocus = super.screen;
        }

        if(scrollSpeed != 0)
        {
            int sign = GameMain.sign(scrollSpeed);
            // Each frame removes the larger of half the offset and 3 pixels, and a sign flip ends
            // the ease. With line height 12, the offset goes 12, 6, 3, 0, and -12 goes -6, -3, 0.
            scrollSpeed -= sign * Math.max(Math.abs(scrollSpeed >> 1), 3);
            if(GameMain.sign(scrollSpeed) != sign) scrollSpeed = 0;
        }
    }

    private boolean isScrolling()
    {
        return scrollSpeed != 0;
    }

    private boolean isSlidingIn()
    {
        return slideOffset < listWidth;
    }

    /**
     * Widens the visible list from the left each frame and sets a clip so only the revealed part
     * is drawn by drawItemList.
     */
    private void drawSlideAnimation(Graphics g)
    {
        // Slide-in animation
        if(slideOffset < listWidth)
        {
            int min; int max; int offset;
            if(!fastScroll)
            {
                // Each step is one eighth of the remaining width, passed through GameMain.clamp
                // with bounds 10 to 30, or 30 to 90 when fastScroll is set. With a listWidth of
                // 226 at the start, the step is 226 >> 3 = 28.
                offset = listWidth - slideOffset >> 3;
                min = 10;
                max = 30;
            }
            else
            {
                offset = listWidth - slideOffset >> 3;
                min = 30;
                max = 90;
            }
            slideOffset = slideOffset + GameMain.clamp(offset, min, max);
        }

        if(slideOffset > listWidth) slideOffset = listWidth;
        // In 12-bit fixed point, aspect is listHeight/listWidth, so lineH grows with slideOffset
        // and reaches about listHeight at full width. For example, 226 by 178 at an offset of 113
        // gives about 89.
        long width = listWidth << 12;
        long height = listHeight << 12;
        long aspect = ((height << 12) / width);
        int lineH = (int)(((long)slideOffset << 12) * aspect >> 12) >> 12;
        // The blend factor is (listWidth - slideOffset)/listWidth scaled by 4096. It falls from
        // 4096 at the start to 0 at the end.
        int color = GameMain.blendColor(-20705, -1, (int)(((long)(listWidth - slideOffset) << 12 << 12) / width));
        // The vertical and horizontal guide lines are drawn only while the slide is unfinished.
        if(slideOffset != listWidth)
        {
            g.setColor(color);
            g.drawLine(slideOffset + 7 + 1, listTop, slideOffset + 7 + 1, listTop + listHeight);
            int lineY = listTop + listHeight - lineH - 1;
            g.drawLine(7, lineY, panelWidth - 7, lineY);
        }
        g.setClip(5, listTop + listHeight - lineH - 1, slideOffset + 1 + 4 + 2, lineH + 1 + 4);
    }

    /**
     * Scrolls labels that are more than 4 pixels wider than the list, back and forth. Slot 0 holds
     * the offset read unsigned, and slot 1 holds the step whose sign is the direction. Labels that
     * fit return 0.
     */
    private int computeItemOffset(byte[] item)
    {
        int textWidth; int end;
        end = 0;
        if((textWidth = TextRenderer.textWidth(MenuController.getLabel(item))) - listWidth > 4)
        {
            int overflow = textWidth - listWidth;
            int pos;
            // The offset bounces at both ends. For example, textWidth 250 and listWidth 226 give
            // an overflow of 24, and offset 22 with step 3 gives 25, so it is clamped to 24 and
            // the step becomes -3.
            if((end = ((pos = item[0] & 0xff) + item[1])) > overflow)
            {
                end = overflow;
                item[1] *= -1;
            }
            else if(end < 0)
            {
                end = 0;
                item[1] *= -1;
            }
            item[0] = (byte)end;
        }
        return end;
    }

    private void drawItemList(Graphics g)
    {
        // The slide runs first so its clip limits everything drawn below. updateScrollSpeed runs
        // before the start y is computed.
        drawSlideAnimation(g);
        updateScrollSpeed();
        byte[] sc;
        byte listMode = (sc = currentScreen())[4];
        // Rows are drawn from the bottom row upward, so the row step is negative. The start y
        // includes the easing offset.
        int lineH = -TextRenderer.getLineHeight();
        int idx = listTop + listHeight - TextRenderer.getGlyphSize() + scrollSpeed;
        int origIdx = findFirstVisible(sc);
        boolean firstActualIdx = false;
        // While easing, the lower bound is one row above listTop so a row moving in is still
        // drawn.
        int offset = listTop + (isScrolling() ? lineH : 0);
        // The loop stops at the first slot from findFirstVisible or when the top of the list is
        // reached, whichever comes first.
        for(int i = sc[3]; i >= origIdx && idx >= offset; i--)
        {
           
            if(i == origIdx) firstActualIdx = true;

            byte[] listitem = getItem(sc[i]);

            // Label 2 and a nonzero item[7] both mark rows that are hidden. They are skipped
            // and take no vertical space.
            if(MenuController.getLabelId(listitem) != 2 && listitem[7] == 0)
            {
                // In list mode 2 the item's label is shown as wrapped, scrollable text instead of
                // rows.
                if(listMode == 2)
                {
                    int labelId = MenuController.getLabelId(listitem);
                    drawScrollableText(GameMain.splitStrings(labelId, listWidth), g);
                }
                else
                {
                    // Picks one style flag for the focused item, another for items with slot 6
                    // set, and a third otherwise.
                    int justification = isCurrentItem(listitem) ? 20 : listitem[6] != 0 ? 19 : 18;
                    if(!isTextField(listitem))
                    {
                        int ox = computeItemOffset(listitem);
                        TextRenderer.drawString(MenuController.getLabel(listitem), g, 7 - ox, idx, justification);
                        idx += lineH;
                    }
                    else if(listitem[6] == 1)
                    {
                        byte input = listitem[8];
                        GameMain.setTextBorderColor(input, isCurrentItem(listitem) ? -20705 : -1);
                        idx = GameMain.drawTextInput(input, 7, listWidth, idx, lineH, justification);
                    }
                }
            }
        }

        g.setClip(0, 0, panelWidth, panelHeight);
        // The down arrow shows when rows exist below the bottom row. The up arrow shows when the
        // walk never reached the first visible slot.
        if(sc[3] < sc.length - 1) drawScrollArrow(g, 1);
        if(!firstActualIdx) drawScrollArrow(g, 0);
    }

    public final void paint(Graphics g)
    {
        // The background preview is drawn first so text and icons are painted over it.
        drawBackground(g);
        byte[] currentScreen = currentScreen();
        drawMedalIcon(g);
        drawStarIcon(g);
        int width = listWidth;
        int w;
        // The title is drawn on one line only when it fits and contains neither a real newline nor
        // the two-character sequence backslash n. Otherwise it is wrapped into at most four lines.
        if((w = TextRenderer.textWidth(MenuController.getTitle(currentScreen))) <= width &&
            MenuController.getTitle(currentScreen).indexOf('\n') == -1 && 
            MenuController.getTitle(currentScreen).indexOf("\\n") == -1)
        {
            TextRenderer.drawString(MenuController.getTitle(currentScreen), g, 7, 7, 19);
        }
        else
        {
            int ww = listWidth;
            if(w < listWidth) ww = width;
            GameMain.splitStrings(MenuController.getTitleId(currentScreen), ww);
            TextRenderer.drawLines(GameMain.splitStrings(MenuController.getTitleId(currentScreen), ww), 0, 0, g, 7, 7, listWidth, TextRenderer.getLineHeight() * 4, 19, true);
        }
        drawBottomIcons(g);
        // Clamping runs before the list is drawn so slot 3 already keeps the cursor visible in
        // this frame.
        clampScrollPosition();
        drawItemList(g);
    }

    private void drawBackground(Graphics g)
    {
        // Screen 22 shows the car matching the focused label, with stat bars unless the focused
        // item's slot 2 reads 167 unsigned.
        if(super.screen == 22) {
            int idx;
            // If the label matches no car, the last car drawn is shown again.
            if ((idx = findCarIndex(MenuController.getLabelId(currentItem()))) == -1)
                idx = lastCarIndex;
            lastCarIndex = idx;
            menuRenderer.render(g, idx);
            if((currentItem()[2] & 0xff) != 167) CarState.drawStatBars(g, idx);
        }
        if(super.screen == 1 && overrideRenderIndex != -1) menuRenderer.render(g, overrideRenderIndex);
    }

    /**
     * Sets the medal icon to the rank of the focused item's level when that item lies in a section
     * range. Otherwise it stays at -1.
     */
    public final void focusChanged(int oldItem, int newItem)
    {
        super.focusChanged(oldItem, newItem);
        iconIndex = -1;
        for(int i = 0; i < 4; i++)
        {
            if(newItem >= sectionStarts[i] && newItem <= sectionEnds[i])
            {
                byte[] item = getItemAt(newItem);
                iconIndex = Level.getLevel(item[8]).rank;
                return;
            }
        }
    }

    /**
     * Handles a chosen item. Section items record focus and level, car slots 160 to 166 pick a car
     * and raise a non-modal action, and ids 118 to 127 run the numbered dialog. The switch has no
     * cases for 118 to 127, so they end there.
     */
    public final void commitPending(int menuId)
    {
        super.commitPending(menuId);
        
        for(int i = 0; i < 4; i++)
        {
            if(menuId >= sectionStarts[i] && menuId <= sectionEnds[i])
            {
                focusedId = menuId;
                selectItem(menuId);
                return;
            }
        }

        if(menuId >= 160 && menuId <= 166)
        {
            setSelectedIndex(getLabelIdOf(menuId));
            setPendingAction(false, true);
            return;
        }

        if(menuId >= 118 && menuId <= 127)
        {
            showNumberDialog(menuId - 118 + 1);
        }

        switch(menuId)
        {
            // Item 1 submits the score only when the operator flag is not set. Otherwise nothing
            // further happens.
            case  1:
                if(!GameMain.hasOperatorFlag())
                {
                    submitScore();
                    return;
                }
                break;
            case 23: submitScore(); return;
            case 11:
                GameMain.openCatalog(0);
                return;
            case 2:
            case 24:
            case 90:
            case 138: showLeaderboard(); return;
            case 13:
                // Resets all levels and options and stops sounds when option 2 is off. It then
                // rebuilds the main menu and clears the icon, car and override state.
                Level.resetAll();
                GameMain.copyOptions();
                if(GameMain.getOption(2) == 0) GameMain.stopAllSounds();
                showMainMenu();
                selectedIndex = -1;
                iconIndex = -1;
                overrideRenderIndex = -1;
                return;
            case 142: GameMain.openCatalog(1); return;
            case 4:
            case 92:
            case 140: showPlayersOnline(); return;

            case  7: doneMask |= 512; lowTimeWarning = false; scrollBlocked = false; return;
            // Exits through the MIDlet's static instance.
            case  9: FourWheelX3D.instance.exit(); return;

            // Each language item sets its own language index, sets bit 0x400 and saves the options
            // right away.
            case 27: GameMain.setLanguage(0); doneMask |= 0x400; GameMain.saveOptions(); return;
            case 28: GameMain.setLanguage(1); doneMask |= 0x400; GameMain.saveOptions(); return;
            case 29: GameMain.setLanguage(3); doneMask |= 0x400; GameMain.saveOptions(); return;
            case 30: GameMain.setLanguage(2); doneMask |= 0x400; GameMain.saveOptions(); return;
            case 31: GameMain.setLanguage(4); doneMask |= 0x400; GameMain.saveOptions(); return;
            case 45: startQuickRace(); return;
            // Items 94, 96 and 100 flip options 0, 1 and 3, save them, and rebuild the main menu
            // so the on/off labels update.
            case 94: GameMain.toggleOption(0); GameMain.saveOptions(); showMainMenu(); return;
            case 96: GameMain.toggleOption(1); GameMain.saveOptions(); showMainMenu(); return;
            case 100:  GameMain.toggleOption(3); GameMain.saveOptions(); showMainMenu(); return;
            case 99: updateSoundOption(1); break;
            case 101: doneMask |= 0x20; return;
            // Keeps the current modalOpen value and raises the action without the dialog bit.
            case 105: setPendingAction(modalOpen, false); return;
            case 106: inRound = false; doneMask |= 0x40; return;
            case 112:
                // Item 112 submits the score when the operator flag is off and its action is 0.
                // Otherwise bit 512 is added in modal mode only.
                if(!GameMain.hasOperatorFlag() && getItemAction(112) == 0)
                {
                    submitScore();
                    return;
                }
                if(modalOpen) doneMask |= 512;
                break;
            case 131: /* fall through */
            case 132: sendRegistration(); return;
            case 136: doneMask |= 0x800; GameMain.setOption(2, 0); return;
            case 137:
                doneMask |= 0x800;
                if(GameMain.getOption(2) == 0) GameMain.setOption(2, 2);
                return;
            case 168: GameMain.requestExit(); doneMask |= 0x1000; return;
            case 169:
                if(getItemAction(169) == 0) doneMask |= 0x1000;
                return;
        }
    }

    /**
     * A toggle value of 0 only refreshes the label. Otherwise option 2 moves between 0 and 2,
     * starting sound 3 in a round or sound 0 outside one, or stopping all sounds.
     */
    private void updateSoundOption(int toggle)
    {
        if(toggle != 0)
        {
            if(GameMain.getOption(2) == 0)
            {
                GameMain.setOption(2, 2);
                if(!inRound)
                    GameMain.playSound(0);
                else
                    GameMain.playSound(3);
            } else
            {
                GameMain.setOption(2, 0);
                GameMain.stopAllSounds();
            }
        }
        // Label ids index GameMain.strings, so item 99 shows the text just written to the shared
        // slot 3. Other code that writes strings[3] later changes what label id 3 shows.
        GameMain.strings[3] = GameMain.formatString(201, GameMain.getOption(2) != 0 ? GameMain.strings[24] : GameMain.strings[25]);
        setItemLabelId(99, 3);
        GameMain.saveOptions();
    }

    /**
     * The zero-based i keeps the original choice for the label lookup. The number sent is halved
     * when operator coins equal 5, so choice 4 sends 2.
     */
    private void showNumberDialog(int chosenNumber)
    {
        int i = chosenNumber - 1;
        if(GameMain.getOperatorCoins() == 5) chosenNumber >>= 1;
        GameMain.startCommunityItem(chosenNumber);
        GameMain.resetBanner();
        while(GameMain.getItemStatus() == 1) GameMain.updateBanner();
        switch(GameMain.getItemStatus())
        {
            case 2: GameMain.strings[13] = GameMain.formatString(119, GameMain.strings[3 + i]);
                openDialog(87, 13, GameMain.getOperatorLimitMs(), 2, 0, 3); 
                break;
            case 3: showMessage(162, 164); 
                break;
        }
    }

    private void submitScore()
    {
        // Runs at most once per arming by showSelectionList.
        if(!pendingDialog) return;
        pendingDialog = false;
        GameMain.startCommunityScore(Level.getTotalScore());
        GameMain.resetBanner();
        while(GameMain.getScoreStatus() == 1) GameMain.updateBanner();
        switch(GameMain.getScoreStatus())
        {
            case 2:
                GameMain.strings[3] = GameMain.getPendingUrl();
                GameMain.strings[4] = GameMain.formatString(175, Level.getTotalScore() + "");
                // After either result, control returns to pendingMenuId, or to savedMenuId when
                // that is 0.
                showMessageThen(4, 3, pendingMenuId != 0 ? pendingMenuId : savedMenuId);
                break;
            case 3: showMessageThen(162, 164, pendingMenuId != 0 ? pendingMenuId : savedMenuId); break;
        }
    }

    private void showPlayersOnline()
    {
        GameMain.startCommunityCheck();
        GameMain.resetBanner();
        while(GameMain.getCheckStatus() == 1) GameMain.updateBanner();
        switch(GameMain.getCheckStatus())
        {
            case 2:
                // With entries a and b, strings[3] becomes the strings[176] header, a blank line,
                // then "a,b". An empty catalog shows the header text alone.
                if(GameMain.getCatalog().size() > 0)
                {
                    Vector entries = GameMain.getCatalog();
                    int size = entries.size();
                    GameMain.strings[3] = GameMain.strings[176] + "\n\n";
                    for(int i = 0; i < size; i++)
                    {
                        GameMain.strings[3] = GameMain.strings[3] + entries.elementAt(i);
                        if(i < size - 1) GameMain.strings[3] = GameMain.strings[3] + ",";
                    }
                    openDialog(88, 3, -1, -1, 0, 3);
                    return;
                }
                openDialog(88, 176, -1, -1, 0, 3);
                return;
            case 3: showMessage(162, 164); break;
        }
    }

    private void showLeaderboard()
    {
        GameMain.startCommunitySync();
        GameMain.resetBanner();
        while(GameMain.getSyncStatus() == 1) GameMain.updateBanner();
        switch(GameMain.getSyncStatus())
        {
            case 2:
                int[] ids = GameMain.getCommunityIds();
                String[] names = GameMain.getCommunityNames();
                int m = 0;
                for(int i = 0; i < ids.length; i++)
                {
                    // m is the largest digit count among the ids. Space widths are reserved for
                    // it, and numberOfCols counts how many spaces fit in the rest. For example,
                    // listWidth 226, a space width of 5 and m = 4 give 206 pixels and 41 columns.
                    int digits = GameMain.digitCount(ids[i]);
                    if(digits > m)
                    {
                        m = digits;
                    }
                }

                int availablePixels = listWidth - m * TextRenderer.charWidth(' ');
                int numberOfCols = availablePixels / TextRenderer.charWidth(' ');

                for(int i = 0; i < ids.length; i++)
                {
                    // Names are shortened to leave room for the rank prefix. Rows 32 to 36 get
                    // label ids 3 to 7, so ids.length must not exceed five.
                    String name = TextRenderer.truncate(names[i], availablePixels - TextRenderer.textWidth("0. "), "...");
                    setItemLabel(32 + i, 3 + i,
                        GameMain.formatString(172, (i + 1) + "", name, numberOfCols + "", "" + ids[i]));
                }

                // Rows without an entry are hidden with label 2.
                for(int i = ids.length; i < 5; i++) setItemLabelId(32 + i, 2);

                // Item 37 shows text 173 when the count is zero, otherwise the count formatted
                // with text 103.
                int itemCount = GameMain.getCommunityCount();
                if(itemCount == 0)
                    setItemLabelId(37, 173);
                else
                {
                    Level.computeTotalScore();
                    setItemLabel(37, 8, GameMain.formatString(103, itemCount + ""));
                }

                moveTo(28);
                return;
            case 3: showMessage(162, 164); return;
            case 4: showMessage(162, 171); return;
        }
    }

    private void sendRegistration()
    {
        byte[] someScreen;
        // Item 131 holds the source id and item 132 the destination. canPlay decides between a
        // request with both ids and a login with the source only.
        String dstID = GameMain.getTextContent((someScreen = getItemAt(132))[8]);
        String srcID = GameMain.getTextContent((someScreen = getItemAt(131))[8]);
        if(GameMain.canPlay())
            GameMain.startCommunityRequest(srcID, dstID);
        else
            GameMain.startCommunityLogin(srcID);
        GameMain.resetBanner();
        while(GameMain.getRequestStatus() == 1) GameMain.updateBanner();
        switch(GameMain.getRequestStatus())
        {
            // Statuses 2 to 5 each show their own message and set awaitingResult, which freezes
            // item reassignment in refreshItems. Status 6 sets bit 0x1000. Status 7 requests exit
            // and returns to screen 9 after message 162/164.
            case 2: awaitingResult = true; showMessage(162, 165); return;
            case 3: awaitingResult = true; showMessage(162, 167); return;
            case 4: awaitingResult = true; showMessage(162, 166); return;
            case 5: awaitingResult = true; showMessage(162, 168); return;
            case 6: doneMask |= 0x1000; return;
            case 7: GameMain.requestExit(); showMessageThen(162, 164, 9); return;
        }
    }

    /**
     * Linear search of CarState.carIds for the label id, returning -1 when there is no match.
     */
    private static int findCarIndex(int labelId)
    {
        for(int i = 0; i < CarState.carIds.length; i++)
            if(labelId == CarState.carIds[i])
            {
                return i;
            }
        return -1;
    }

    /**
     * selectedIndex is left unchanged when the label matches no car.
     */
    private void setSelectedIndex(int labelId)
    {
        int carIndex;
        if((carIndex = findCarIndex(labelId)) != -1)
        {
            selectedIndex = carIndex;
            return;
        }
    }

    /**
     * menuId is the screen being left and menuId2 the screen entered. Per-screen display state is
     * reset before the case for the new screen fills it.
     */
    public final void refreshItems(int menuId, int menuId2)
    {
        if(awaitingResult == false)
        {
            releaseItems(menuId);
            assignItems(menuId2);
        }

        iconIndex = -1;
        starIconIndex = -1;
        maxScroll    = 0;
        scrollIndex     = 0;
        slideOffset     = 0;
        switch(menuId2)
        {
            case -1:
                // Leaving screen 17 or 11 with no destination sets bit 0x40.
                if(menuId == 17 || menuId == 11) doneMask |= 0x40;
                return;

            case 0: buildTitleText(); return;
            case 9: checkResumeOption(); return;
            case 17: linkItem(17, -1, -1); return;
            case 16: showMainMenu(); return;
            case 29: showNumberedOptions(); return;
            case 11: showItemInfo(); return;
            case 30: resetMenuState(); return;

            case 18:
                // Screen 18 refreshes all four groups and enables item 108 + i only when screen 12
                // + i has a usable slot.
                for(int i = 0; i < 4; i++) {
                    refreshItemGroup(i);
                    (getItemAt(108 + i))[6] = (byte)(hasUsableSlot(12 + i) ? 1 : 0);
                }   doneMask |= 0x2000;
                    return;

            case 22: updateItemSlots(); doneMask |= 128; return;

            case 12:
            case 13:
            case 14:
            case 15:
                // The group index is the screen id minus 12. A pending item from checkNextStep
                // gets the cursor and medal icon, and then both pending ids are cleared.
                refreshItemGroup(menuId2 - 12);
                savedMenuId = menuId2;
                if(pendingItemId != 0)
                {
                    selectSlotFor(pendingItemId);
                    focusChanged(0, pendingItemId);
                    pendingItemId = 0;
                    pendingMenuId = 0;
                }
                return;
        }
    }


    private void showNumberedOptions()
    {
        // With a limit of 10, all ten rows get texts 104 to 113 and numbers 1 to 10. With a limit
        // of 5, even rows are hidden and odd rows use the halved numbering, so j = 3 gets text 115
        // with number 2. Any other limit leaves the labels as they are.
        int limit = GameMain.getOperatorCoins();
            for(int j = 0; j < 10; j++)
            {
                if(limit == 10) setItemLabel(j + 118, j + 3, GameMain.formatString(j + 104, j + 1 + ""));
                else if(limit == 5) if((j & 1) == 0)
                    setItemLabelId(j + 118, 2);
                else setItemLabel(j + 118, j + 3, GameMain.formatString((j - 1 >> 1) + 114, (j + 1 >> 1) + ""));
            }
        // The cursor starts on the row matching the current operator limit.
        selectSlotFor(118 + GameMain.getOperatorLimit());
    }

    /**
     * Replaces %1, %2 and %3 in strings[65] with the MIDlet-Name, MIDlet-Vendor and MIDlet-Version
     * JAD attributes. The placeholders must appear in that order. Once replaced, no %1 normally
     * remains, so later calls leave the text alone.
     */
    private static void buildTitleText()
    {
        int k;
        String string = GameMain.strings[65];
        if((k = string.indexOf("%1")) >= 0)
        {
            StringBuffer stringbuffer;
            (stringbuffer = new StringBuffer(string.substring(0, k)))
                .append(FourWheelX3D.instance.getAppProperty("MIDlet-Name"));
            int l = string.indexOf("%2");
            stringbuffer.append(string.substring(k + 2, l));
            stringbuffer.append(FourWheelX3D.instance.getAppProperty("MIDlet-Vendor"));
            k = string.indexOf("%3");
            stringbuffer.append(string.substring(l + 2, k));
            stringbuffer.append(FourWheelX3D.instance.getAppProperty("MIDlet-Version"));
            stringbuffer.append(string.substring(k + 2, string.length()));
            GameMain.strings[65] = stringbuffer.toString();
        }
    }

    /**
     * Builds an unlock notice for group screen menuID, which must be 12 to 15. It also unlocks
     * levels and saves them, so calling it changes stored progress.
     */
    private String buildHintText(int menuID)
    {
        int t = 1;

        for(int i = 0; i < menuLinkTable.length; i++)
        {
            if(menuLinkTable[i][0] != menuID) continue;
            Level lvl = findItemByIndex(menuLinkTable[i][1]);
            // Any level on this screen with rank 2 or -1 ends the method with no unlock. Any rank
            // 1 switches to unlocking only the first extra item.
            if(lvl.rank == 2 || lvl.rank == -1) return null;
            if(lvl.rank == 1) t = 0;
        }
        int[] menuItemIDs = submenuTable[menuID - 12];
        String message;
        Level l;
        // In the default case, every extra level still at status 0 becomes 1 and the notice
        // reports the count with text 54. The other case unlocks only the first and reports "1"
        // with text 55.
        if(t != 0) { 
            int n = 0;
            for(int i = 0; i < menuItemIDs.length; i++)
            {
                l = findItemByIndex(menuItemIDs[i]);
                if(l.status == 0)
                {
                    l.status = 1;
                    n++;
                    Level.save();
                }
            }
            if(n > 0)
            {
                message = GameMain.formatString(214, GameMain.strings[54], n + "");
                return message;
            }
        }
        else
        {
            l = findItemByIndex(menuItemIDs[0]);
            if(l.status == 0)
            {
                l.status = 1;
                Level.save();
                message = GameMain.formatString(214, GameMain.strings[55], "1");
                return message;
            }
        }
        return null;
    }

    private Level findItemByIndex(int itemIndex)
    {
        return getItemByRef(itemIndex);
    }

    /**
     * Slot 8 is -1 for no reference. Otherwise it is read unsigned as a Level index.
     */
    private Level getItemByRef(int i)
    {
        byte[] item = getItemAt(i);
        int idx = item[8] & 0xff;
        if(item[8] == -1) return null;
        else return Level.getLevel(idx);
    }

    private int getItemRef(int i)
    {
        byte[] item = getItemAt(i);
        if(item[8] == -1) return -1;
        return item[8] & 0xff;
    }

    private void selectItem(int i)
    {
        currentLevelIndex = getItemRef(i);
        Level l;
        if((l = Level.getLevel(currentLevelIndex)) != null) currentLevelRank = l.rank;
    }

    /**
     * Relabels all ten items of the group from their levels' name ids and copies each level's
     * status into slot 6. It then links the group screen to screen 18 through item 108 + group.
     */
    private void refreshItemGroup(int groupIndex)
    {
        int associatedGroup = sectionEnds[groupIndex] - sectionStarts[groupIndex] + 1;
        for(int j = 0; j < associatedGroup; j++)
        {
            byte[] item = getItemAt(sectionStarts[groupIndex] + j);
            Level l = Level.getLevel(item[8]);
            setLabelId(item, l.nameId);
            item[6] = l.status;
        }
        linkItem(12 + groupIndex, 18, 108 + groupIndex);
    }

    /**
     * Clears awaitingResult and configures the two text fields: item 132 in mode 1 with capacity
     * 10, and item 131 with capacity 15.
     */
    private void resetMenuState()
    {
        awaitingResult = false;
        byte[] name;
        GameMain.setTextMode((name = getItemAt(132))[8], 1);
        GameMain.setTextCapacity((name)[8], 10);
        GameMain.setTextCapacity((name = getItemAt(131))[8], 15);
    }

    public final void checkResumeOption()
    {
        // Item 39 shows the operator code with action 1 and the limit in ms only when the operator
        // is active and no exit is requested. Otherwise it is hidden, and item 42 is hidden when
        // no catalog URL exists.
        if(!GameMain.isExitRequested() && GameMain.isOperatorActive())
        {
            setItemLabelId(39, GameMain.getOperatorCode());
            setItemActionAndExtra(39, 1, GameMain.getOperatorLimitMs());
        }
        else
        {
            setItemLabelId(39, 2);
        }
        if(GameMain.getCatalogUrl() == null)
            setItemLabelId(42, 2);
    }

    private void showItemInfo()
    {
        Level item = Level.getLevel(currentLevelIndex);

        // A negative finalFlag shows the description alone and hides the star icon.
        if(item.finalFlag < 0)
        {
            setItemLabel(133, 3, item.getDescription());
        } else
        {
            String s = "";
            // Values 0 to 3 prepend one of four random strings: 0 picks from 225, 1 from 237, 2
            // from 233 and 3 from 229. Any other value adds nothing.
            switch(item.finalFlag + 8)
            {
                case 11:
                    s = GameMain.strings[229 + GameMain.randomIndex(4)] + "\n\n";
                    break;
                case 10:
                    s = GameMain.strings[233 + GameMain.randomIndex(4)] + "\n\n";
                    break;
                case 9:
                    s = GameMain.strings[237 + GameMain.randomIndex(4)] + "\n\n";
                    break;
                case 8:
                    s = GameMain.strings[225 + GameMain.randomIndex(4)] + "\n\n";
                    break;
            }
            setItemLabel(133, 3, s + item.getDescription());
        }
        setItemAction(133, 1);

        starIconIndex = item.finalFlag;
    }

    public final void ensureIntro()
    {
        if(introDone == false)
        {
            enterFinalScreen();
            introDone = true;
        }
    }

    public final void updateWarning()
    {
        // On screen 9, a slide in progress sets scrollBlocked. Once the slide has finished after
        // being blocked, lowTimeWarning is raised.
        if(super.screen == 9)
            if(isSlidingIn()) scrollBlocked = true;
            else if(scrollBlocked == true) lowTimeWarning = true;
    }

    private boolean canUseSelection()
    {
        // Checks with GameMain.tableContains whether the focused item appears in submenuTable.
        return GameMain.tableContains(submenuTable, focusedId);
    }

    /**
     * Sets the pending target to the row after the focused item in menuLinkTable when that item's
     * level has status 1, and otherwise to the current screen and item. It returns true only when
     * the focused item has a following row. For example, focus 51 with an unlocked 58 targets
     * screen 13 at item 58, while focus 84 returns false.
     */
    private boolean checkNextStep()
    {
        pendingMenuId = savedMenuId;
        pendingItemId = focusedId;

        for(int i = 0; i < menuLinkTable.length - 1; i++)
        {
            if(menuLinkTable[i][1] != focusedId) continue;
            int item;
            Level l = Level.getLevel(item = getItemRef(menuLinkTable[i + 1][1]));
            if(l.status == 1)
            {
                pendingMenuId = menuLinkTable[i + 1][0];
                pendingItemId = menuLinkTable[i + 1][1];
            }
            return true;
        }
        return false;
    }

    private String decorateText(String text)
    {
        // Modal results are returned unchanged. Otherwise buildHintText runs and may unlock levels
        // as a side effect.
        if(modalOpen) return text;
        String hint;
        if((hint = buildHintText(savedMenuId)) == null) return text;
        if(text != null) return text + "\n\n" + hint;
        else return hint;
    }

    public final void showSelectionList(int[] usedStringIDs, long[] values, int iconIndex, int valueIdx, boolean formated, String failedText, int overrideRender)
    {
        // checkNextStep must run first because it sets pendingMenuId, which the button targets
        // below use.
        boolean none = !modalOpen && !checkNextStep();
        byte[] item = null;
        int w;

        String[] valueStrings = new String[values.length];
        int k = 0;
        for(int l = 0; l < values.length; l++)
        {
            // Values are formatted as times or plain numbers, and k is the widest of them in
            // pixels. Names are truncated to the width left over.
            valueStrings[l] = formated ? GameMain.formatTime((int)values[l]) : values[l] + "";
            if((w = TextRenderer.textWidth(valueStrings[l])) > k) k = w;
        }

        int lineWidth    = listWidth - k;
        int totalColumns = lineWidth / TextRenderer.charWidth(' ');
        for(int i = 0; i < usedStringIDs.length; i++)
        {
            int idx   = 114 + i;
            int lineY = 3 + i;
            setItemLabelId(idx, lineY);
            if(usedStringIDs.length > 1)
            {
                String text = TextRenderer.truncate(GameMain.strings[usedStringIDs[i]], lineWidth - TextRenderer.textWidth("0. "), "...");
                // Rows 114 to 117 use label ids 3 to 6, filled here. With several rows, each gets
                // its rank, name, column count and value. A single row is built directly from the
                // name and value.
                GameMain.strings[3 + i] = GameMain.formatString(172, (i + 1) + "", text, totalColumns + "", valueStrings[i] + "");
            }
            else GameMain.strings[3 + i] = GameMain.strings[usedStringIDs[i]] + "\\t" + (GameMain.strings[usedStringIDs[i]].length() + 1) + " " +  
                (formated ? GameMain.formatTime((int)values[i]) : values[i] + "");

            // Only the row at valueIdx gets slot 6 set, which drawItemList uses to choose its
            // style.
            if(i == valueIdx)
                (item = getItemAt(idx))[6] = 1;
            else
            (item = getItemAt(idx))[6] = 0;
        }
        // The unused rows out of the four are hidden with label 2.
        for(int j = usedStringIDs.length; j < 4; j++)
            setItemLabelId(114 + j, 2);

        int a1;
        // In modal mode, item 112 leads to screen 9. Otherwise it leads to the pending screen
        // found by checkNextStep.
        if(modalOpen)
        {
            a1 = 9;
            item = getItemAt(112);
        } else
        {
            item = getItemAt(112);
            a1 = pendingMenuId;
        }
        setActionAndExtra(item, 1, a1);
        setItemLabelId(113, 2);
        // A negative icon index leaves no medal, copies text 51 into slot 52 and stops before any
        // text or dialog setup.
        if(iconIndex < 0)
        {
            GameMain.strings[52] = GameMain.strings[51];
            return;
        }
        // Text 216 is prepended when there is no next step, the focused item is outside
        // submenuTable and the level's rank is -1.
        if(none && !canUseSelection() && currentLevelRank == -1)
            failedText = failedText == null ? GameMain.strings[216] : GameMain.strings[216] + "\n\n" + failedText;
        failedText = decorateText(failedText);
        this.iconIndex = iconIndex;
        GameMain.strings[52] = GameMain.strings[50];
        if(!modalOpen)
        {
            // pendingDialog is re-armed only when the total score is positive. Otherwise it keeps
            // its previous value.
            if(Level.computeTotalScore() > 0)
                pendingDialog = GameMain.isOperatorActive() && !GameMain.isExitRequested();
            if(failedText != null)
            {
                byte[] text;
                setLabel(text = getItemAt(1), 10, failedText);
                overrideRenderIndex = overrideRender;
                if(overrideRenderIndex != -1)
                {
                    // An override car is also made the selected car for the preview renderer and
                    // for this class.
                    menuRenderer.selectedIndex = selectedIndex = overrideRenderIndex;
                }
                
                if(pendingDialog)
                    if(GameMain.hasOperatorFlag())
                    {
                        setActionAndExtra(text, 1, 32);
                    } else
                    {
                        setActionAndExtra(text, 0, 0);
                    }
                else
                {
                    setActionAndExtra(text, 1, pendingMenuId);
                }
            }
            // Item 112 goes to screen 1 when there is text to show. With an armed dialog, it goes
            // to screen 32 when the operator flag is set, or gets action 0 otherwise.
            if(failedText != null)
                setItemActionAndExtra(112, 1, 1);
            else if(pendingDialog && GameMain.hasOperatorFlag() && failedText == null)
                setItemActionAndExtra(112, 1, 32);
            else if(pendingDialog)
            {
                setItemActionAndExtra(112, 0, 0);
            }
            // Item 22 always leads to the pending screen.
            setItemActionAndExtra(22, 1, pendingMenuId);
        }
    }

    private void showMainMenu()
    {
        byte[] someScreen = getScreen(16);
        // Item 98 is enabled unless screen 16's slot 1 is 17, or the operator is active and exit
        // is requested at the same time.
        if(someScreen[1] != 17 && (!GameMain.isOperatorActive() || !GameMain.isExitRequested()))
            getItemAt(98)[6] = 1;
        else
            getItemAt(98)[6] = 0;
        // Options 3, 1 and 0 show on or off through texts 24 and 25, written into label ids 4, 5
        // and 6.
        setItemLabel(100, 4, GameMain.formatString(211, GameMain.getOption(3) != 0 ? GameMain.strings[24] : GameMain.strings[25]));
        setItemLabel(96, 5, GameMain.formatString(28, GameMain.getOption(1) != 0 ? GameMain.strings[24] : GameMain.strings[25]));
        setItemLabel(94, 6, GameMain.formatString(27, GameMain.getOption(0) != 0 ? GameMain.strings[24] : GameMain.strings[25]));
        if(GameMain.countSupportedLanguages() == 1)
            setItemLabelId(97, 2);
        // Called with 0 so the sound label is refreshed without flipping the option.
        updateSoundOption(0);
    }

    private void updateItemSlots()
    {
        int firstIdx = -1;
        int slotIdx  = 0;
        // Fills car slots 160 to 166. With introShown set, unlocked cars are packed to the front
        // in car order, so unlocked cars 0, 2 and 5 land in slots 160 to 162. Without it, each car
        // keeps its own slot, and locked ones get placeholder 212 and are disabled.
        for(int i = 0; i < 7; i++)
        {
            if(Level.isUnlocked(i))
            {
                if(firstIdx == -1) firstIdx = slotIdx;
                setItemLabelId(160 + slotIdx, CarState.carIds[i]);
                (getItemAt(160 + slotIdx))[6] = 1;
            }
            else
            if(introShown)
                continue;
            else
            {
                setItemLabelId(160 + slotIdx, 212);
                (getItemAt(160 + slotIdx))[6] = 0;
            }
            slotIdx++;
        }

        // The slots after the packed cars are filled with the disabled placeholder.
        if(introShown)
        for(int i = slotIdx; i < 7; i++)
        {
            setItemLabelId(160 + i, 212);
            (getItemAt(160 + i))[6] = 0;
        }

        // A chosen car gets the cursor on the slot holding it. Without a choice, the preview shows
        // the car in the first unlocked slot.
        if(selectedIndex != -1)
        {
            for(int i = 0; i < slotIdx; i++)
            {
                if(findCarIndex(MenuController.getLabelId(getItemAt(160 + i))) == selectedIndex)
                {
                    selectSlotFor(160 + i);
                    break;
                }
            }
            menuRenderer.selectedIndex = selectedIndex;
        }
        else
        {
            menuRenderer.selectedIndex =
                findCarIndex(MenuController.getLabelId(getItemAt(160 + firstIdx)));
        }
    }
}
