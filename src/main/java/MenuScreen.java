/*
 * Builds and runs the menu screens around the race scene. It creates ListMenu forms for the main
 * menu, pause menu, settings, info pages, car upgrade map and track carousel, reacts to chosen
 * items in bindItem and to keys in dispatchKey, and paints backgrounds, splash and loading
 * screens. Most state is static and shared with RaceGame and BaseCanvas, chiefly carIndex,
 * carStates, trackNormals, raceProgress, quickRace and modeId, plus the page queue held in
 * pageEntries, pageCount and pageCursor. checkCellComplete must run before buildMapContainer,
 * refreshMapRows and the map key handling, because they read the cellFilled flags it sets.
 * onRecordSaved writes three save records and onRecordLoaded reads them back in the same field
 * order, and createMainMenu must run before bindItem, since most branches compare against the
 * items it and buildRootItems create.
 */
import java.util.Vector;

/**
 * Overrides GameMain's hooks for item selection, key dispatch, record I/O, data loading and
 * painting, and keeps the items and forms those hooks compare against as fields.
 */
public class MenuScreen extends GameMain {

    public void onSuspend() {
    }

    public boolean canHandleKey(int key) {
        // Key handling
        switch (key) {
            // Key code 10280 flips trackListCheat, which decides whether option items and the pause
            // path use the manual cell list. Every key is reported as handled.
            case 10280:
                MenuScreen.trackListCheat = !MenuScreen.trackListCheat;
                break;
        }
        return true;
    }

    /**
     * Setting style bit 1 makes onPaintWidget call paintBackground for this form, so the logo from
     * images[3] is drawn at (120, 5) over the inherited language list.
     */
    public ListMenu createLanguageForm() {
        ListMenu f = super.createLanguageForm();
        f.style |= 1;
        return f;
    }

    // Item selection
    public void bindItem(AnimOp selected, ListMenu source) {
        // The checks run in a fixed order and the first match returns. The two source style tests
        // come before any item identity test, so forms carrying bit 0x800 or 0x1000 never reach
        // the item comparisons. A null selection does nothing.
        if (selected == null) {
            return;
        }

        // Language pick: selected.level becomes langIndex, and record 0 is saved before the text
        // and fonts are reloaded. Record 0 is the one that stores langIndex, so the choice
        // persists even if the reload changes later state.
        if ((source.style & 0x800) != 0) {
            langIndex = selected.level;
            saveRecord(0);
            reloadText();
            loadFonts();
            setCurrent(createStartWidget());
            return;
        }

        if ((source.style & 0x1000) != 0) {
            // Only a positive value stores setting 1, using the saved sound level when one was
            // recorded and 1 otherwise. In every case splashImage is dropped, which stops
            // onPaintWidget drawing it on 0x1000 forms.
            if (selected.level > 0) {
                if (GameMain.savedSoundLevel > 0) {
                    setSetting(1, GameMain.savedSoundLevel);
                } else {
                    setSetting(1, 1);
                }
            }
            splashImage = null;
            return;
        }

        // currentMessage is kept for the later branch where the left command of detailContainer is
        // chosen. That branch passes the stored value to showMessage, so each of the two submenus
        // forwards its own value.
        if (selected == languageItemA) {
            currentMessage = GameMain.portalUrl;
            detailContainer = createSubmenuForm(toolbarItem, mainMenu, strings[0][46]);
            setCurrent(detailContainer);
            return;
        }

        // Same flow as languageItemA, but the stored message is partnerUrl and the title is
        // strings[0][47].
        if (selected == languageItemB) {
            currentMessage = GameMain.partnerUrl;
            detailContainer = createSubmenuForm(toolbarItem, mainMenu, strings[0][47]);
            setCurrent(detailContainer);
            return;
        }

        // startItem reuses whatever form detailContainer already holds and replaces only
        // currentMessage with the query from buildMessage. The communityUrl check is passed to
        // Platform.logFlag along with a label string.
        if (selected == startItem) {
            Platform.logFlag(communityUrl != null, "Main.actionPerformed");

            // timing is cleared whenever onRecordSaved writes record 0, so this save runs only if
            // record 0 has not been written since timing was last set.
            if (timing != false) {
                saveRecord(0);
            }
            currentMessage = buildMessage();
            setCurrent(detailContainer);
            return;
        }

        // This branch is reached only from the detail form's own left command. Other items on that
        // form fall through to the checks below.
        if (source == detailContainer && selected == detailContainer.leftCommand) {
            showMessage(currentMessage);
            return;
        }

        if (selected == resumeItem) {
            resumeGame();
            return;
        }

        // Page navigation
        if (selected == prevPageItem) {
            pageCursor--;
            if (pageCursor < 0) {
                pageCursor = 0;
            }
            setCurrent(createPageContainer(pageCursor));
            return;
        }

        // Moves to the next queued page. Once the cursor passes the last entry the queue is left:
        // pageCount 2 and cursor 1 gives 2 >= 2, so the flow goes on to the dialog or the track
        // carousel. pageCount and pageCursor are not reset here; resetPages does that.
        if (selected == pageItem) {
            pageCursor++;

            if (pageCursor >= pageCount) {
                // pendingDialog is consumed here, so the dialog container with noItem as its left
                // command appears once. Later passes go straight to the track carousel.
                if (MenuScreen.pendingDialog) {
                    MenuScreen.pendingDialog = false;
                    setCurrent(createDialogContainer(noItem, null));
                } else {
                    setCurrent(createTrackContainer());
                }
            } else {
                setCurrent(createPageContainer(pageCursor));
            }
            return;
        }

        // Navigation menus
        if (selected == nextItem) {
            // Opened from the in-game menu, back returns there through backToPauseItem; opened from
            // anywhere else, it returns through cancelItem.
            setCurrent(createSingleContainer(source != GameMain.gameScreen ? cancelItem : backToPauseItem));
            return;
        }

        // Both items open the strings[15] text form. Its back command depends on whether the pause
        // menu was the source, as in the nextItem branch.
        if (selected == playItem || selected == pauseHelpItem) {
            setCurrent(createMessageContainer(source != GameMain.gameScreen ? cancelItem : backToPauseItem));
            return;
        }

        // Opens a confirmation form with dummyItemN as its accept item and mainMenu as its back
        // target. Accepting reaches the dummyItemN branch below, which calls Platform.requestExit.
        if (selected == newGameItem) {
            setCurrent(createNavigationForm(dummyItemN, mainMenu, strings[0][30]));
            return;
        }

        if (selected == dummyItemN) {
            Platform.requestExit();
            return;
        }

        if (selected == quitRaceItem) {
            // Message 32 is used when quickRace is set, and 31 otherwise.
            setCurrent(createNavigationForm(dummyItemA, GameMain.gameScreen, strings[0][RaceGame.quickRace ? 32 : 31]));
            return;
        }

        if (selected == dummyItemA) {
            // setBusyCount(2) runs before closeScene, which clears RaceGame.instance.
            RaceGame.instance.setBusyCount(2);
            closeScene();
            return;
        }

        // The reset confirmation goes back to mainContainer, and its origin is moved to a third of
        // the screen height: with screenHeight 320, originY is 106.
        if (selected == resetProgressItem) {
            ListMenu submenu = createNavigationForm(confirmResetItem, mainContainer, strings[0][52]);
            submenu.originY = GameMain.screenHeight / 3;
            setCurrent(submenu);
            return;
        }

        // Rebuilds the level tables and saves record 1, then shows the settings form again. changed
        // stays set, so leaving also saves record 0 with any setting changed before the reset.
        if (selected == confirmResetItem) {
            changed = true;
            RaceGame.allocTables();
            RaceGame.initLevelTables();

            saveRecord(1);

            setCurrent(mainContainer);
            return;
        }

        // syncSelection copies the current langIndex and setting 1 into the choice items before
        // the form shows. changed is cleared, so leaving through dialogItem saves record 0 only if
        // a setting is changed on this visit. mainContainer carries the language and reset rows
        // and is shown only when no scene exists; during a scene the compact selectionContainer is
        // shown.
        if (selected == menuItem || selected == infoItem) {
            syncSelection();
            changed = false;
            if (GameMain.scene == null) {
                setCurrent(mainContainer);
            } else {
                setCurrent(selectionContainer);
            }
            return;
        }

        // Each setting change takes effect at once through setSetting, but the save to record 0
        // waits until dialogItem is chosen, which checks changed.
        if (selected == levelItem) {
            changed = true;
            setSetting(1, levelItem.getIndex());
            return;
        }

        if (selected == creditItem) {
            changed = true;
            setSetting(2, creditItem.getIndex());
            return;
        }

        // The language switch takes effect immediately through reloadText and loadFonts, while
        // persisting it is left to the dialogItem branch. Platform.logFlag is passed whether
        // langCount exceeds 1 along with a label.
        if (selected == levelSelectItem) {
            changed = true;
            Platform.logFlag(langCount > 1, "illegal numbersLang");
            langIndex = (byte) levelSelectItem.getIndex();
            reloadText();
            loadFonts();
            return;
        }

        if (selected == soundToggleItem) {
            changed = true;
            setSetting(5, soundToggleItem.getIndex());
            return;
        }

        // Leaving the settings form. Record 0 is written only when a setting changed during this
        // visit, and the form returns to the main menu when no scene exists or to the pause menu
        // otherwise.
        if (selected == dialogItem) {
            if (changed) {
                saveRecord(0);
            }
            // levelSelectItem exists only when langCount > 1, hence the null check.
            if (levelSelectItem != null) {
                levelSelectItem.scale = 0;
            }
            if (GameMain.scene == null) {
                setCurrent(mainMenu);
            } else {
                setCurrent(GameMain.gameScreen);
            }
            return;
        }

        if (selected == previousItem) {
            closeScene();
            return;
        }

        if (selected == confirmItem) {
            mapContainer.resetLayout();
            setCurrent(mapContainer);
            return;
        }

        if (selected == quitItem) {
            resumeGame();
            return;
        }

        // Opens the list of ten entries built from achievedFlags, strings[13] and strings[14].
        if (selected == settingsItem) {
            setCurrent(createAchievementList());
            return;
        }

        // Logic flow
        if (selected == resetItem) {
            // The confirmation uses dummyItemB as its accept item and goes back to the pause menu.
            setCurrent(createNavigationForm(dummyItemB, GameMain.gameScreen, strings[0][50]));
            return;
        }

        // Accepting the confirmation tears the scene down here rather than through closeScene, so
        // no result pages or map follow. pickRandomHint fills pageLines for onLoadingFrame before
        // state becomes 6, the same value the race-start branches set.
        if (selected == dummyItemB) {
            GameMain.scene.onHide();
            RaceGame.instance = null;
            GameMain.scene = null;
            pickRandomHint();
            state = 6;
            return;
        }

        if (selected == upgradeDoneItem) {
            // Achievement 8 is granted once, when any car index below Player2.carCount has all three
            // values at or above its track values. It also queues a kind 2 page with id 8. Record
            // 1 is saved afterwards in every case.
            if (!RaceGame.achievedFlags[8]) {
                boolean reached = false;
                for (int i = 0; i < Player2.carCount; i++) {
                    if (RaceGame.carStates[i][1] >= RaceGame.trackNormals[i][1]
                            && RaceGame.carStates[i][0] >= RaceGame.trackNormals[i][0]
                            && RaceGame.carStates[i][2] >= RaceGame.trackNormals[i][2]) {
                        reached = true;
                        break;
                    }
                }
                if (reached) {
                    RaceGame.achievedFlags[8] = true;
                    addPageEntry((byte) 2, 8);
                }
            }

            saveRecord(1);

            // Once the upgrade is saved, the flow resumes the queued pages at pageCursor,
            // including a page just queued for achievement 8, or goes to the track carousel when
            // none are queued.
            if (pageCount > 0) {
                setCurrent(createPageContainer(pageCursor));
            } else {
                setCurrent(createTrackContainer());
            }
            return;
        }

        // Quick race
        if (selected == continueItem) {
            // checkCellComplete must run before buildMapContainer, which clamps and reads the
            // cellFilled flags it sets. Passing false opens the map in view mode with the car
            // carousel focused.
            RaceGame.quickRace = true;
            checkCellComplete();
            setCurrent(buildMapContainer(false));
            return;
        }

        // Clearing quickRace makes the map's back command return to the track carousel, and
        // closeScene takes the result flow instead of going straight to mainMenu.
        if (selected == backItem) {
            RaceGame.quickRace = false;
            setCurrent(createTrackContainer());
            return;
        }

        if (selected == chooseCarItem) {
            setCurrent(createColorContainer());
            return;
        }

        // Cell selection -> start race
        if (source == cellContainer) {
            // Selecting the carousel item opens the car map only for a track whose raceProgress
            // column 0 is nonzero. This is the same test updateCommand uses to offer markerItem,
            // and any other track does nothing.
            if (RaceGame.raceProgress[BaseCanvas.modeId][0] != 0) {
                checkCellComplete();
                setCurrent(buildMapContainer(false));
            }
            return;
        }

        // Items other than the three colors are looked up among optionItems, and only while
        // trackListCheat is set. An unmatched item does nothing.
        if (selected != redItem && selected != greenItem && selected != blueItem) {
            if (trackListCheat) {
                for (int i = 0; i < optionItems.length; i++) {
                    if (selected == optionItems[i]) {
                        BaseCanvas.modeId = i;
                        pickRandomHint();
                        state = 6;
                        return;
                    }
                }
            }
            return;
        }

        // levelFlag 0, 1, 2 follows the red, green, blue order that createColorContainer uses
        // for focus.
        if (selected == redItem) {
            RaceGame.levelFlag = 0;
        }
        if (selected == greenItem) {
            RaceGame.levelFlag = 1;
        }
        if (selected == blueItem) {
            RaceGame.levelFlag = 2;
        }

        if (RaceGame.quickRace) {
            // With trackListCheat set, the player picks the cell from pageListContainer. Otherwise a
            // cell with progress is chosen at random.
            if (trackListCheat) {
                setCurrent(pageListContainer);
                return;
            }
            // Pick a random cell that already has progress
            Object[] entries = new Object[BaseCanvas.levelCount];
            // count ends as the number of tracks with nonzero progress, and entries holds their
            // indexes in order. With progress on tracks 0 and 3, entries is {0, 3} and count is 2.
            int count = 0;
            for (int i = 0; i < BaseCanvas.levelCount; i++) {
                if (RaceGame.raceProgress[i][0] != 0) {
                    entries = RandomUtil.append(entries, count++, new Integer(i));
                }
            }
            // At least one track must have nonzero progress, because count is the divisor. With
            // count 2 and a random value of 7, 7 % 2 = 1 picks entries[1].
            BaseCanvas.modeId = (Integer) entries[RandomUtil.random(10) % count];
        } else {
            // A normal race saves record 2, which holds carIndex and the levelFlag just set,
            // before the race starts.
            saveRecord(2);
        }
        // Both paths end by filling pageLines for the loading screen and setting state 6.
        pickRandomHint();
        state = 6;
    }

    public void bindForm(ListMenu form, AnimOp selected, AnimOp target) {

    }

    // Wrap text to pixel width
    public static void wrapTextLines(String text, int font, int maxWidth, Vector out) {
        // Splits text at each '\n' and wraps each segment to maxWidth with ListMenu.wrapText in
        // the given font, appending the lines to out. For "ab\n\ncd" the segments are "ab", "" and
        // "cd". A trailing newline adds no empty segment, because pos then equals the text length
        // and the loop stops. Empty text adds nothing.
        int pos = 0;
        int nextLine = text.indexOf("\n");
        if (nextLine < 0) {
            nextLine = text.length();
        }

        while (pos < text.length()) {
            String segment = text.substring(pos, nextLine);
            String[] wrapped = ListMenu.wrapText(segment, maxWidth, font);
            for (int i = 0; i < wrapped.length; i++) {
                out.addElement(wrapped[i]);
            }
            // Adding 1 skips the newline itself. When no newline is left, nextLine becomes the
            // text length, so the last segment runs to the end.
            pos = nextLine + 1;
            nextLine = text.indexOf("\n", pos);
            if (nextLine < 0) {
                nextLine = text.length();
            }
        }
    }

    // Reset page index
    public static void resetPages() {
        // Only the counters are reset; pageEntries keeps its array. The page flow reads entries
        // only below pageCount, so stale entries are not shown.
        pageCount = 0;
        pageCursor = 0;
    }

    // Append page entry
    public static void addPageEntry(byte type, int id) {
        // Packs the id into the upper bits and the type into the low 8 bits. Type 2 with id 8
        // gives (8 << 8) | 2 = 2050, which createPageContainer splits back into kind 2050 & 0xFF =
        // 2 and value 2050 >> 8 = 8.
        pageEntries = RandomUtil.append(pageEntries, pageCount++, new Integer(id << 8 | type));
    }

    public void onItemSelected(ListMenu menu, AnimOp anim, int x) {
        // Item render
        Painter g = Platform.getRenderer();

        // An item counts as focused only on forms with style bit 0x20, which createPanel sets, and
        // only when it is the form's focusItem.
        boolean focused = (menu.style & 0x20) != 0 && menu.focusItem == anim;
        // On 0x800 forms the focused item blinks: it is skipped while bit 4 of paintCount is
        // clear. paintCount rises once per paintWidget call, so the item is hidden for paints 0 to
        // 3, shown for 4 to 7, and so on.
        if ((menu.style & 0x800) != 0) {
            if (focused && (paintCount & 4) == 0) {
                return;
            }
            anim.draw(g, x, focused);
        } else {
            anim.draw(g, x, focused);
        }
    }

    public void paintLabel(ImageWrapper image, int x, int y, boolean flip) {
        // y is moved up by half the image height, so the caller's y is the vertical centre.
        // Unflipped, x is also moved left by half the width; flipped, x is used as given.
        y -= image.getHeight() >> 1;
        if (flip) {
            RandomUtil.drawScaled(image, x, y, 2, 1, 1, 0);
        } else {
            RandomUtil.drawScaled(image, x - (image.getWidth() >> 1), y, 2, 1, 0, 0);
        }
    }

    public final void paintRightLabel(int x, int y, boolean flip) {
        // Draws images[1] through paintLabel with the same centring rules. onPaintWidget uses it
        // for the markers beside the main-menu caption.
        paintLabel(GameMain.images[1], x, y, flip);
    }

    public void paintLeftLabel(int x, int y, boolean flip) {
        // Unlike paintLabel, x is always moved left by half the width of images[0]. Only the
        // unflipped case moves y up by half the height; the flipped case uses y as given.
        ImageWrapper image0 = GameMain.images[0];
        int ox = (image0.getWidth() >> 1);
        x -= ox;
        if (flip) {
            RandomUtil.drawScaled(image0, x, y, 1, 2, 0, 1);
        } else {
            RandomUtil.drawScaled(image0, x, y - (image0.getHeight() >> 1), 1, 2, 0, 0);
        }
    }

    public void layoutWidget(ListMenu menu, boolean top, boolean bottom, boolean left, boolean right) {
        // With no side requested nothing is drawn. If only left or right is requested, cursorY
        // stays 0, so those images are drawn at the top of the screen.
        if (!top && !bottom && !left && !right) {
            return;
        }

        // Despite their names, offsetX holds half the height of images[0], and offsetY further
        // down holds half the width of images[1]. centerX is the left edge that centres images[0]
        // horizontally.
        ImageWrapper image = GameMain.images[0];
        int width = image.getWidth();
        int offsetX = image.getHeight() / 2;
        int centerX = GameMain.screenWidth / 2 - width / 2;
        int cursorY = 0;

        // Top is drawn below the form's fixed height. For detailPanel with originY 210,
        // fixedHeight 70 and an images[0] height of 12 (offsetX 6), cursorY is 210 + 70 + 3 - 12 =
        // 271. Other forms use originY + fixedHeight + 12 for the same image.
        if (top) {
            if (menu == detailPanel) {
                cursorY = menu.originY + menu.fixedHeight + (offsetX / 2) - 12;
            } else {
                cursorY = menu.originY + menu.fixedHeight + (offsetX * 2);
            }
            RandomUtil.drawScaled(image, centerX, cursorY, 1, 2, 0, 1);
        }

        // Bottom is drawn above the form origin: for a plain form with offsetX 6 it lands at
        // originY - 6 - 3 = originY - 9, and for detailPanel at originY - 3 - 4. When both top and
        // bottom are requested, the side images follow the bottom y.
        if (bottom) {
            if (menu == detailPanel) {
                cursorY = menu.originY - (offsetX / 2) - 4;
            } else {
                cursorY = (menu.originY - offsetX) - (offsetX / 2);
            }
            RandomUtil.drawScaled(image, centerX, cursorY, 1, 2, 0, 0);
        }

        ImageWrapper image1 = GameMain.images[1];
        int offsetY = image1.getWidth() / 2;
        int ox = image1.getHeight();

        // The side images sit at the last cursorY, one on each side of centerX. The left one
        // starts a full images[1] width left of centerX, and the right one starts half a width
        // right of it.
        if (left) {
            RandomUtil.drawScaled(image1, centerX - offsetY - offsetY, cursorY, 2, 1, 0, 0);
        }
        if (right) {
            RandomUtil.drawScaled(image1, centerX + offsetY, cursorY, 2, 1, 1, 0);
        }
    }

    public static AnimOp createMenuItem(int main, int icon, String[] strings) {
        // icon picks both the sprite data and its offsets from pageEntryX and pageEntryY, so it
        // must be below their length of 9. main is the strings index of the caption.
        Sprite sprite = new Sprite(spriteData[icon]);
        sprite.offsetX = pageEntryX[icon];
        sprite.offsetY = pageEntryY[icon];
        AnimOp item = new AnimOp(0, sprite, main, 1, 0);
        item.flagsByte = 2;
        item.spacing = 2;
        item.names = strings;
        // The caption is centred in font 2: with screenWidth 240 and a caption 60 wide, offsetX is
        // 90. scale puts it one pixel above a font-2 line at the bottom, the same row
        // onPaintWidget uses for the markers around the focused caption.
        item.offsetX = (short) ((GameMain.screenWidth - TextRenderer.getStringWidth(2, strings[main])) / 2);
        item.scale = (short) (GameMain.screenHeight - TextRenderer.getFontHeight(2) - 1);
        return item;
    }

    public static ListMenu createPanel() {
        // Every panel covers the full screen, and its fixed height is taken from its own height.
        // GameMain.instance receives its events.
        ListMenu form = new ListMenu(GameMain.screenWidth, GameMain.screenHeight);
        form.fixedHeight = form.height;
        form.anchor = 17;
        // 544 is 0x220, so bit 0x20 is set, which onItemSelected needs before it treats focusItem
        // as focused.
        form.style = 544;
        form.listener = GameMain.instance;
        return form;
    }

    public ListMenu createPageContainer(int index) {
        // tempContainer is recorded so dispatchKey hands every key on this page straight to
        // fireCommand.
        ListMenu panel = createPanel();
        tempContainer = panel;
        // 529 is 0x211: bit 1 makes onPaintWidget draw the logo, and bit 0x20 is left clear, so no
        // item is drawn as focused.
        panel.style = 529;
        panel.originX = GameMain.screenWidth >> 1;
        panel.originY = 0;

        // index must be below pageCount; the entry is unpacked as addPageEntry packed it, with the
        // kind in the low byte and the value above it. A kind other than 0 to 3 adds no items, and
        // the page keeps only its commands.
        int type = ((Integer) pageEntries[index]).intValue();
        int kind = type & 0xFF;
        int value = type >> 8;

        switch (kind) {
            // Kind 0 shows title strings[4][2], a bgSprite frame for sequence value placed at y
            // 183, and the name strings[1][value]. The first item is hidden and placed at y 70,
            // and the last at y 240.
            case 0:
                panel.addWrappedText(strings[4][2], 2);
                panel.getItem(0).hidden = true;
                panel.getItem(0).scale = 70;

                Sprite cellSprite = new Sprite(bgSprite);
                cellSprite.setSequence(value);
                cellSprite.update();
                cellSprite.offsetX = 0;
                cellSprite.offsetY = 183;

                AnimOp item = new AnimOp(0, cellSprite, 0, value, value);
                item.names = null;
                item.scale = 0;
                item.offsetX = 0;
                panel.addItem(item);

                panel.getLastItem().hidden = true;
                panel.addWrappedText(strings[1][value], 2);

                panel.getLastItem().hidden = true;
                panel.getLastItem().scale = 240;
                break;
            // Kind 1 follows the kind 0 layout, using frameSprite, title strings[4][1] and name
            // strings[6][value].
            case 1:
                panel.addWrappedText(strings[4][1], 2);
                panel.getItem(0).hidden = true;
                panel.getItem(0).scale = 70;

                Sprite diffSprite = new Sprite(frameSprite);
                diffSprite.setSequence(value);
                diffSprite.update();
                diffSprite.offsetX = 0;
                diffSprite.offsetY = 183;

                AnimOp diffItem = new AnimOp(0, diffSprite, 0, value, value);
                diffItem.names = null;
                diffItem.scale = 0;
                diffItem.offsetX = 0;
                panel.addItem(diffItem);

                panel.getLastItem().hidden = true;
                panel.addWrappedText(strings[6][value], 2);

                panel.getLastItem().hidden = true;
                panel.getLastItem().scale = 240;
                break;
            // Kind 2 shows entry value from strings[13] and strings[14], the same tables
            // createAchievementList lists, so addPageEntry(2, 8) shows entry 8 of that list.
            case 2:
                panel.addWrappedText(strings[4][3], 2);
                panel.getItem(0).hidden = true;
                panel.getItem(0).scale = 70;

                // statIndex is the item count before the name is added, so the hidden flag and y
                // 150 apply to the first item that addWrappedText adds.
                int statIndex = panel.items.size();
                panel.addWrappedText(strings[13][value], 2);
                panel.addText("");
                panel.addWrappedText(strings[14][value], 1);

                panel.getItem(statIndex).hidden = true;
                panel.getItem(statIndex).scale = 150;
                break;
            // Kind 3 ignores value and shows the fixed strings[7] entries 18, 19 and 20.
            case 3:
                panel.addWrappedText(strings[7][18], 2);
                panel.getItem(0).hidden = true;
                panel.getItem(0).scale = 70;

                panel.addWrappedText(strings[7][19], 2);
                panel.addWrappedText("", 1);
                panel.addWrappedText(strings[7][20], 1);
                break;
        }

        // Every page moves forward with pageItem. Only pages after the first get prevPageItem, so
        // the first page has no back step.
        panel.leftCommand = pageItem;
        panel.rightCommand = index == 0 ? null : prevPageItem;

        panel.resetLayout();
        return panel;
    }

    public boolean checkCellComplete() {
        // The three comparisons store per-column results that buildMapContainer, refreshMapRows
        // and dispatchKey read later, so this must run whenever carIndex changes. Example:
        // carStates {3, 5, 2} against trackNormals {3, 4, 4} sets Z and Y, leaves X clear, and
        // returns false.
        boolean complete = true;

        byte index = RaceGame.carIndex;
        // cellFilledZ follows column 0, cellFilledY column 1 and cellFilledX column 2.
        cellFilledZ = RaceGame.carStates[index][0] >= RaceGame.trackNormals[index][0];
        cellFilledY = RaceGame.carStates[index][1] >= RaceGame.trackNormals[index][1];
        cellFilledX = RaceGame.carStates[index][2] >= RaceGame.trackNormals[index][2];

        complete = cellFilledZ && cellFilledY && cellFilledX;

        return complete;
    }

    public ListMenu buildMapContainer(boolean active) {
        byte selected = RaceGame.carIndex;
        // Each column flagged as filled is set back to its track value, so a value above the limit
        // is trimmed: carStates 5 against a limit of 3 becomes 3. Unflagged columns keep their
        // values.
        if (cellFilledZ) {
            RaceGame.carStates[selected][0] = RaceGame.trackNormals[selected][0];
        }
        if (cellFilledY) {
            RaceGame.carStates[selected][1] = RaceGame.trackNormals[selected][1];
        }
        if (cellFilledX) {
            RaceGame.carStates[selected][2] = RaceGame.trackNormals[selected][2];
        }

        // mapPanel is replaced on each call. Its row indexes are then recorded in cellItemA,
        // cellItemB, cellItemC, confirmRowIndex and lastRowIndex for the key and paint code.
        mapPanel = createPanel();
        mapPanel.style = 528;

        // Rows start at y 142 at x 45. Each row's text adds one font height, then its image sits
        // 12 below that, then 29 more pixels are added before the next row; refreshMapLabels
        // repeats these steps.
        int indent = 45;
        short offsetY = 142;
        AnimOp label = null;

        // Hero name header
        if (!active) {
            String heroName = strings[1][selected];
            label = createChoiceWithValue(selected, (byte) 6, strings[1]);
            label.offsetX = (short) (byte) ((GameMain.screenWidth - TextRenderer.getStringWidth(6, heroName)) / 2);
            label.scale = 108;

            mapPanel.addItem(label);
            // lastRowIndex is the header's item index, which refreshMapLabels rewrites when the
            // car carousel turns in view mode.
            lastRowIndex = mapPanel.items.size() - 1;
        }

        if (active) {
            // The heading strings[4][4] is split with ListMenu.wrapText only when it is wider than
            // the screen. Each line is centred and stacked from y 98 down, one font-2 height
            // apart, and the result line goes below the last one.
            label = createChoiceWithValue(4, (byte) 2, strings[4]);
            short chapterY = 98;
            if (TextRenderer.getStringWidth(2, strings[4][4]) > GameMain.screenWidth) {
                String[] lines = ListMenu.wrapText(strings[4][4], GameMain.screenWidth, 2);
                for (int i = 0; i < lines.length; i++) {
                    label = createChoiceWithValue(i, (byte) 2, lines);
                    label.offsetX = (short) ((GameMain.screenWidth - TextRenderer.getStringWidth(2, lines[i])) / 2);
                    label.scale = chapterY;
                    mapPanel.addItem(label);
                    chapterY += TextRenderer.getFontHeight(2);
                }
            } else {
                label.offsetX = (short) ((GameMain.screenWidth - TextRenderer.getStringWidth(2, strings[4][4])) / 2);
                label.scale = chapterY;
                mapPanel.addItem(label);
                chapterY += TextRenderer.getFontHeight(2);
            }
            // One result line is chosen by priority: challengeDone first, then awardedBonus, then
            // isFirstPlace, then behindLeader. Each is centred in font 6.
            if (RaceGame.challengeDone != false) {
                label = createChoiceWithValue(6, (byte) 6, strings[4]);
                label.offsetX = (short) ((GameMain.screenWidth - TextRenderer.getStringWidth(6, strings[4][6])) / 2);
            } else if (RaceGame.awardedBonus != false) {
                label = createChoiceWithValue(7, (byte) 6, strings[4]);
                label.offsetX = (short) ((GameMain.screenWidth - TextRenderer.getStringWidth(6, strings[4][7])) / 2);
            } else if (RaceGame.isFirstPlace != false) {
                label = createChoiceWithValue(5, (byte) 6, strings[4]);
                label.offsetX = (short) ((GameMain.screenWidth - TextRenderer.getStringWidth(6, strings[4][5])) / 2);
            } else if (RaceGame.behindLeader != false) {
                label = createChoiceWithValue(8, (byte) 6, strings[4]);
                label.offsetX = (short) ((GameMain.screenWidth - TextRenderer.getStringWidth(6, strings[4][8])) / 2);
            }
            label.scale = chapterY;
            mapPanel.addItem(label);
        }

        // Row 0
        label = createChoiceWithValue(13, (byte) 4, strings[7]);
        // Row text is left-aligned at the indent, and offsetY advances by the height of the font
        // the label was built with.
        label.offsetX = (short) indent;
        label.scale = offsetY;
        mapPanel.addItem(label);
        offsetY = (short) (offsetY + TextRenderer.getFontHeight(label.alignment));

        // The row image is chosen by the car's limit for column 0 minus RaceGame.minCoord: a limit
        // of 5 with minCoord 3 uses cellImageIndex[2]. refreshMapRows later picks the frame from
        // the car's current value.
        Sprite highlightSprite = new Sprite(cellImageIndex[RaceGame.trackNormals[selected][0] - RaceGame.minCoord]);
        highlightSprite.offsetX = indent + 80;
        highlightSprite.offsetY = offsetY + 12;

        label = new AnimOp(0, highlightSprite, 0, 1, 0);
        label.names = null;
        label.scale = 0;
        label.offsetX = 0;
        mapPanel.addItem(label);
        // These stored indexes let refreshMapRows and dispatchKey find the three row sprites
        // without searching the item list.
        cellItemA = mapPanel.items.size() - 1;
        offsetY = (short) (offsetY + 29);

        // Row 1
        label = createChoiceWithValue(14, (byte) 4, strings[7]);
        label.offsetX = (short) indent;
        label.scale = offsetY;
        mapPanel.addItem(label);
        offsetY = (short) (offsetY + TextRenderer.getFontHeight(label.alignment));

        highlightSprite = new Sprite(cellImageIndex[RaceGame.trackNormals[selected][1] - RaceGame.minCoord]);
        highlightSprite.offsetX = indent + 80;
        highlightSprite.offsetY = offsetY + 12;

        label = new AnimOp(0, highlightSprite, 0, 1, 0);
        label.names = null;
        label.scale = 0;
        label.offsetX = 0;
        mapPanel.addItem(label);
        cellItemB = mapPanel.items.size() - 1;
        offsetY = (short) (offsetY + 29);

        // Row 2
        label = createChoiceWithValue(15, (byte) 4, strings[7]);
        label.offsetX = (short) indent;
        label.scale = offsetY;
        mapPanel.addItem(label);
        offsetY = (short) (offsetY + TextRenderer.getFontHeight(label.alignment));

        highlightSprite = new Sprite(cellImageIndex[RaceGame.trackNormals[selected][2] - RaceGame.minCoord]);
        highlightSprite.offsetX = indent + 80;
        highlightSprite.offsetY = offsetY + 12;

        label = new AnimOp(0, highlightSprite, 0, 1, 0);
        label.names = null;
        label.scale = 0;
        label.offsetX = 0;
        mapPanel.addItem(label);
        cellItemC = mapPanel.items.size() - 1;
        offsetY = (short) (offsetY + 29);

        // Level selection
        Sprite levelSprite = new Sprite(cellBackSprite);
        // The car carousel is centred horizontally at y 47, or y 37 in edit mode, which leaves
        // room for the heading lines added above.
        levelSprite.offsetX = GameMain.screenWidth >> 1;
        levelSprite.offsetY = 47 + (active ? -10 : 0);

        label = new AnimOp(0, levelSprite, 0, 0, 0);
        // flagIndex comes from RaceGame.lastUnlockedCar, and the carousel starts on the current
        // car's sequence at frame 0.
        byte flagIndex = RaceGame.lastUnlockedCar();
        levelSprite.flagIndex = flagIndex;

        levelSprite.setSequence(selected);
        levelSprite.setSequenceFrame(selected, 0);
        label.names = null;
        label.scale = 0;
        label.offsetX = 0;
        mapPanel.addItem(label);

        // The carousel is the last item added, so its index is the item count minus one.
        confirmRowIndex = mapPanel.items.size() - 1;

        mapPanel.resetLayout();

        // confirmed is cleared so the carousel accepts turn keys. It is also the gate paintCellMap
        // uses to advance the carousel sprite.
        confirmed = false;
        inEditMode = active;
        // Edit mode focuses row A, and view mode focuses the carousel. Only edit mode creates
        // cursorSprite, which paintCellMap draws beside the focused row.
        if (inEditMode != false) {
            mapPanel.focusIndex = cellItemA;

            // Column 0 gets one provisional point because row A starts focused. The key handlers
            // move that point to whichever unfilled row is entered, so it follows the focus until
            // upgradeDoneItem saves record 1.
            RaceGame.carStates[selected][0]++;

            cursorSprite = new Sprite(cellFrontSprite);
            cursorSprite.setSequence(0);
        } else {
            mapPanel.focusIndex = confirmRowIndex;
            cursorSprite = null;
        }
        // focusItem must match focusIndex, since the key and paint code use both.
        mapPanel.focusItem = (AnimOp) mapPanel.items.elementAt(mapPanel.focusIndex);

        refreshMapRows();
        return mapPanel;
    }

    public void refreshMapRows() {
        byte selected = RaceGame.carIndex;
        // Column 3 of carStates gates editing. When it is zero, no row is highlighted and view
        // mode offers no chooseCarItem.
        boolean editable = RaceGame.carStates[selected][3] != 0;
        // The focus read here decides which row, if any, is highlighted.
        int focus = mapPanel.focusIndex;

        Sprite sprite = (Sprite) ((AnimOp) mapPanel.items.elementAt(cellItemA)).payload;
        byte currentA = RaceGame.carStates[selected][0];
        // Only the frame shown is clamped; carStates keeps its value. With a value of 7 and a
        // sprite of 6 sequences, sequence 5 is shown.
        if (currentA >= sprite.getSequenceCount()) {
            currentA = (byte) (sprite.getSequenceCount() - 1);
        }
        sprite.setSequence(currentA);
        sprite.update();
        // flagIndex 1 marks the one focused row in edit mode, and only while carStates column 3 is
        // nonzero and that row is not filled; every other row gets 0.
        sprite.flagIndex = (byte) (((inEditMode != false) && (editable != false) && (focus == cellItemA) && (cellFilledZ == false)) ? 1 : 0);

        sprite = (Sprite) ((AnimOp) mapPanel.items.elementAt(cellItemB)).payload;
        byte currentB = RaceGame.carStates[selected][1];
        if (currentB >= sprite.getSequenceCount()) {
            currentB = (byte) (sprite.getSequenceCount() - 1);
        }
        sprite.setSequence(currentB);
        sprite.update();
        sprite.flagIndex = (byte) (((inEditMode != false) && (editable != false) && (focus == cellItemB) && (cellFilledY == false)) ? 1 : 0);

        sprite = (Sprite) ((AnimOp) mapPanel.items.elementAt(cellItemC)).payload;
        byte currentC = RaceGame.carStates[selected][2];
        if (currentC >= sprite.getSequenceCount()) {
            currentC = (byte) (sprite.getSequenceCount() - 1);
        }
        sprite.setSequence(currentC);

        sprite.update();
        sprite.flagIndex = (byte) (((inEditMode != false) && (editable != false) && (focus == cellItemC) && (cellFilledX == false)) ? 1 : 0);

        // Update soft key labels
        if (inEditMode) {
            mapPanel.rightCommand = null;

            // In edit mode, upgradeDoneItem is offered only while the focused row still takes points.
            // The right command is removed, so edit mode has no back command.
            boolean filled = (focus == cellItemA && cellFilledZ)
                    || (focus == cellItemB && cellFilledY)
                    || (focus == cellItemC && cellFilledX);

            mapPanel.leftCommand = (!filled ? upgradeDoneItem : null);
        } else {
            // In view mode, chooseCarItem appears only when column 3 of the car state is nonzero.
            mapPanel.leftCommand = editable ? chooseCarItem : null;
            // The back target depends on quickRace: mainMenu for a quick race, the cell container
            // otherwise.
            mapPanel.rightCommand = GameMain.createWidgetItem(10, RaceGame.quickRace ? mainMenu : cellContainer);
        }
        mapPanel.updateLabels();
    }

    public ListMenu createTrackContainer() {

        // cellContainer holds one item, the track carousel. paintWidget draws it with
        // paintPanelOverlay and then paints detailPanel under it.
        cellContainer = createPanel();
        Sprite sprite = new Sprite(panelSprite);
        sprite.offsetX = GameMain.screenWidth >> 1;
        sprite.offsetY = 47;

        AnimOp item = new AnimOp(0, sprite, 0, 0, 0);
        // flagIndex comes from RaceGame.firstLockedLevel, and the carousel opens on the sequence
        // for the current modeId at frame 0.
        byte flagIndex = RaceGame.firstLockedLevel();
        sprite.flagIndex = flagIndex;
        sprite.setSequence(BaseCanvas.modeId);
        sprite.setSequenceFrame(BaseCanvas.modeId, 0);

        item.names = null;
        item.scale = 0;
        item.offsetX = 0;
        cellContainer.addItem(item);

        cellContainer.rightCommand = GameMain.createWidgetItem(10, mainMenu);
        cellContainer.resetLayout();

        cellContainer.focusIndex = 0;
        cellContainer.focusItem = cellContainer.getItem(0);

        // detailPanel is rebuilt for the current track before the first paint; onAnimationEnd
        // rebuilds it again whenever the carousel turns.
        createDetailContainer(BaseCanvas.modeId);

        // Whether the left command appears depends on the starting track's progress.
        updateCommand(cellContainer, BaseCanvas.modeId);
        cellContainer.updateLabels();
        return cellContainer;
    }

    public ListMenu createDetailContainer(int id) {
        // A 200 x 70 panel at (23, 210). It is rebuilt on every cell change so its lines follow
        // BaseCanvas.modeId.
        detailPanel = new ListMenu(200, 70);

        // The panel sits inside the 180 by 132 frame that onPaintWidget draws centred at y 218.
        detailPanel.originX = 23;
        detailPanel.originY = 210;
        detailPanel.fixedHeight = detailPanel.height;
        detailPanel.anchor = 20;
        detailPanel.style = 0x108;
        detailPanel.listener = GameMain.instance;

        // The lines are added before resetLayout so the layout includes them.
        fillDetailLines(detailPanel, id);

        detailPanel.resetLayout();
        return detailPanel;
    }

    public final void updateCommand(ListMenu panel, int id) {
        // markerItem is offered only for a track whose raceProgress column 0 is nonzero, the same
        // test bindItem applies when the carousel is chosen.
        if (RaceGame.raceProgress[id][0] == 0) {
            panel.leftCommand = null;
        } else {
            panel.leftCommand = markerItem;
        }
    }

    // Detail text
    public void fillDetailLines(ListMenu panel, int id) {
        // Lines joined with " : " are added in order. The targetTimes line and the two
        // strings[7][6] lines are always added. Lines for columns 2, 1 and 3 are added only when
        // column 1 is nonzero, for example strings[7][0] + " : " + 12. Column 1 goes through
        // RaceGame.formatTime.
        String sep = " : ";
        boolean hasMode = RaceGame.raceProgress[id][1] != 0;

        if (hasMode) {
            panel.addWrappedText(strings[7][0] + sep + RaceGame.raceProgress[id][2], 0);
        }

        panel.addWrappedText(strings[7][2] + sep + RaceGame.formatTime(targetTimes[id]), 0);

        if (hasMode) {
            panel.addWrappedText(strings[7][3] + sep + RaceGame.formatTime(RaceGame.raceProgress[id][1]), 0);
            panel.addWrappedText(strings[7][4] + sep + RaceGame.raceProgress[id][3] + " " + strings[7][5] + " " + cellLevels[id], 0);
        }

        // The status label is strings[7][7] when column 4 is nonzero and strings[7][8] otherwise.
        // createAchievementList chooses between the same pair.
        int status = 8;
        if (RaceGame.raceProgress[id][4] != 0) {
            status = 7;
        }
        panel.addWrappedText(strings[7][6] + sep + strings[7][status], 0);
        panel.addWrappedText(strings[7][6] + sep + strings[2][id], 0);

        panel.addWrappedText(strings[3][id], 0);
    }

    /**
     * Repositions the three row sprites for the car in RaceGame.carIndex. The y steps repeat
     * buildMapContainer's, using font 4 height fh plus 29 per row; row B lands at 142 + 2 * fh +
     * 29 + 12.
     */
    private void refreshMapLabels() {
        // The map is not rebuilt when the car changes; instead, the row images are swapped in
        // place here and refreshMapRows sets their frames.
        byte selected = RaceGame.carIndex;
        int indent = 45;
        short offsetY = 142;

        // Update text
        if (!inEditMode) {
            AnimOp header = (AnimOp) mapPanel.items.elementAt(lastRowIndex);
            header.packedValue = selected;
            String heroName = strings[1][selected];
            header.offsetX = (short) (byte) ((GameMain.screenWidth - TextRenderer.getStringWidth(6, heroName)) / 2);
        }

        // setSource swaps the image because each car has its own limits and the image is chosen
        // from the limit minus minCoord, as in buildMapContainer.
        Sprite highlightSprite = (Sprite) ((AnimOp) mapPanel.items.elementAt(cellItemA)).payload;
        highlightSprite.setSource(cellImageIndex[RaceGame.trackNormals[selected][0] - RaceGame.minCoord]);
        offsetY = (short) (offsetY + TextRenderer.getFontHeight(4));

        highlightSprite.offsetX = indent + 80;
        highlightSprite.offsetY = offsetY + 12;
        highlightSprite.update();

        highlightSprite = (Sprite) ((AnimOp) mapPanel.items.elementAt(cellItemB)).payload;
        highlightSprite.setSource(cellImageIndex[RaceGame.trackNormals[selected][1] - RaceGame.minCoord]);
        offsetY = (short) (offsetY + (29 + TextRenderer.getFontHeight(4)));

        highlightSprite.offsetX = indent + 80;
        highlightSprite.offsetY = offsetY + 12;
        highlightSprite.update();

        highlightSprite = (Sprite) ((AnimOp) mapPanel.items.elementAt(cellItemC)).payload;
        highlightSprite.setSource(cellImageIndex[RaceGame.trackNormals[selected][2] - RaceGame.minCoord]);
        offsetY = (short) (offsetY + (29 + TextRenderer.getFontHeight(4)));

        highlightSprite.offsetX = indent + 80;
        highlightSprite.offsetY = offsetY + 12;
        highlightSprite.update();

    }

    public void onAnimationEnd(Sprite sprite, int param, int data) {
        // Both carousels end their turns here. A map carousel sprite is identified by payloadType
        // 8 and the same object as the carousel's payload; the track carousel is tested the same
        // way below.
        if (mapPanel != null) {
            AnimOp item = (AnimOp) mapPanel.items.elementAt(confirmRowIndex);
            // param is compared against Player2.carCount, the split dispatchKey uses when choosing
            // the sequence. Clearing confirmed lets the next turn key through and stops
            // paintCellMap advancing the sprite.
            if (item.payloadType == 8 && sprite == (Sprite) item.payload) {
                confirmed = false;
                if (param < Player2.carCount) {
                    // Example with Player2.carCount 3: forward from 2 gives 0, and backward from 0
                    // gives (0 - 1 + 3) % 3 = 2. Adding carCount before the % keeps the result
                    // nonnegative.
                    RaceGame.carIndex = (byte) ((RaceGame.carIndex + 1) % Player2.carCount);
                } else {
                    RaceGame.carIndex = (byte) ((RaceGame.carIndex - 1 + Player2.carCount) % Player2.carCount);
                }

                // In view mode the new car choice is saved to record 2 at once. In edit mode
                // nothing is saved here.
                if (inEditMode == false) {
                    saveRecord(2);
                }
                sprite.setSequence(RaceGame.carIndex);
                sprite.update();

                // The row images and their frames depend on carIndex, so both refreshes follow the
                // index change. Labels come first because refreshMapRows reads the swapped
                // sprites.
                refreshMapLabels();
                refreshMapRows();
            }
        }

        if (cellContainer != null) {
            AnimOp item = cellContainer.getItem(0);
            // The track carousel works like the car carousel with levelCount and modeId in place
            // of carCount and carIndex. Clearing cursorAnimated stops paintPanelOverlay advancing
            // the sprite.
            if (item.payloadType == 8 && sprite == (Sprite) item.payload) {
                cursorAnimated = false;
                // Example with levelCount 4: forward from 3 gives 0, and backward from 0 gives (0
                // - 1 + 4) % 4 = 3.
                if (param < BaseCanvas.levelCount) {
                    BaseCanvas.modeId = (byte) ((BaseCanvas.modeId + 1) % BaseCanvas.levelCount);
                } else {
                    BaseCanvas.modeId = (byte) ((BaseCanvas.modeId - 1 + BaseCanvas.levelCount) % BaseCanvas.levelCount);
                }
                sprite.setSequence(BaseCanvas.modeId);
                sprite.update();

                // The detail panel and left command are rebuilt for the new modeId, so the track
                // text and markerItem follow the carousel.
                createDetailContainer(BaseCanvas.modeId);

                updateCommand(cellContainer, BaseCanvas.modeId);
                cellContainer.updateLabels();
            }
        }
    }

    public void dispatchKey(ListMenu menu, int key) {
        // Every key on an info page goes to its commands through fireCommand, so the page has no
        // focus movement.
        if (menu == tempContainer) {
            tempContainer.fireCommand(null, key);
            return;
        }

        // Map keys are split by mode: edit mode with a row focused moves the provisional point
        // between rows, while view mode with the carousel focused turns the car carousel. Any
        // other mix drops the key, and every map key returns here.
        if (menu == mapPanel) {
            int focus = mapPanel.focusIndex;
            // Keys 3 and 17 walk C, B, A and wrap to C; keys 9 and 18 walk A, B, C and wrap to A.
            // Each step takes a point from the row left and gives one to the row entered, skipping
            // filled rows. With row B filled, moving down from A removes A's point and leaves B
            // unchanged, and the next step adds it to C.
            if (inEditMode != false && (focus == cellItemA || focus == cellItemB || focus == cellItemC)) {
                switch (key) {
                    case 3:
                    case 17:
                        // Move focus up, shifting one point between rows
                        if (mapPanel.focusIndex == cellItemC) {
                            mapPanel.focusIndex = cellItemB;
                            if (cellFilledX == false) {
                                RaceGame.carStates[RaceGame.carIndex][2]--;
                            }
                            if (cellFilledY == false) {
                                RaceGame.carStates[RaceGame.carIndex][1]++;
                            }
                            refreshMapRows();
                        } else if (mapPanel.focusIndex == cellItemB) {
                            if (cellFilledY == false) {
                                RaceGame.carStates[RaceGame.carIndex][1]--;
                            }
                            if (cellFilledZ == false) {
                                RaceGame.carStates[RaceGame.carIndex][0]++;
                            }
                            mapPanel.focusIndex = cellItemA;
                            refreshMapRows();
                        } else if (mapPanel.focusIndex == cellItemA) {
                            if (cellFilledZ == false) {
                                RaceGame.carStates[RaceGame.carIndex][0]--;
                            }
                            if (cellFilledX == false) {
                                RaceGame.carStates[RaceGame.carIndex][2]++;
                            }
                            mapPanel.focusIndex = cellItemC;
                            refreshMapRows();
                        }
                        mapPanel.focusItem = (AnimOp) mapPanel.items.elementAt(mapPanel.focusIndex);
                        break;

                    case 9:
                    case 18:
                        // Move focus down, shifting one point between rows
                        if (mapPanel.focusIndex == cellItemA) {
                            mapPanel.focusIndex = cellItemB;
                            if (cellFilledZ == false) {
                                RaceGame.carStates[RaceGame.carIndex][0]--;
                            }
                            if (cellFilledY == false) {
                                RaceGame.carStates[RaceGame.carIndex][1]++;
                            }
                            refreshMapRows();
                        } else if (mapPanel.focusIndex == cellItemB) {
                            mapPanel.focusIndex = cellItemC;
                            if (cellFilledY == false) {
                                RaceGame.carStates[RaceGame.carIndex][1]--;
                            }
                            if (cellFilledX == false) {
                                RaceGame.carStates[RaceGame.carIndex][2]++;
                            }
                            refreshMapRows();
                        } else if (mapPanel.focusIndex == cellItemC) {
                            mapPanel.focusIndex = cellItemA;
                            if (cellFilledX == false) {
                                RaceGame.carStates[RaceGame.carIndex][2]--;
                            }
                            if (cellFilledZ == false) {
                                RaceGame.carStates[RaceGame.carIndex][0]++;
                            }
                            refreshMapRows();
                        }
                        mapPanel.focusItem = (AnimOp) mapPanel.items.elementAt(mapPanel.focusIndex);
                        break;

                    default:
                        // Other keys reach the commands only when no carousel turn is pending and
                        // column 3 of the car state is nonzero.
                        boolean locked = RaceGame.carStates[RaceGame.carIndex][3] != 0;
                        if (confirmed == false && locked != false) {
                            mapPanel.fireCommand(null, key);
                        }
                        break;
                }
            } else if (inEditMode == false && mapPanel.focusIndex == confirmRowIndex) {
                // The focused item here is the car carousel, so its payload is the sprite whose
                // sequence picks the turn direction.
                Sprite sprite = (Sprite) mapPanel.focusItem.payload;

                switch (key) {
                    case 3:
                    case 17:
                        boolean locked = RaceGame.carStates[RaceGame.carIndex][3] != 0;
                        if (inEditMode != false && confirmed == false && locked != false
                                && mapPanel.focusIndex == confirmRowIndex) {
                            mapPanel.focusIndex = cellItemC;
                            mapPanel.focusItem = (AnimOp) mapPanel.items.elementAt(mapPanel.focusIndex);
                        }
                        break;

                    case 5:
                    case 19:
                        if (confirmed == false) {
                            // Adding Player2.carCount keeps this sequence number apart from the plain
                            // carIndex used for keys 7/20. onAnimationEnd steps backward when its
                            // param is at or above Player2.carCount and forward when it is below.
                            sprite.setSequence(RaceGame.carIndex + Player2.carCount);
                            // confirmed blocks further presses until onAnimationEnd clears it. It
                            // also lets paintCellMap start advancing this sprite.
                            confirmed = true;
                        }
                        break;

                    case 7:
                    case 20:
                        if (confirmed == false) {
                            // Sequence carIndex is below Player2.carCount, so onAnimationEnd steps
                            // forward when this animation ends.
                            sprite.setSequence(RaceGame.carIndex);
                            confirmed = true;
                        }
                        break;

                    default:
                        // Commands fire only while no turn is running, so the form cannot change
                        // while the carousel is mid-animation.
                        if (confirmed == false) {
                            mapPanel.fireCommand(null, key);
                        }
                        break;
                }
            }
            return;
        }

        // Main-menu keys go to navigateFocus, which moves focus over a fixed neighbour map.
        if (menu == mainMenu) {
            navigateFocus(key);
            return;
        }

        if (menu == cellContainer) {
            // The carousel item's payload is the sprite that paintPanelOverlay advances while
            // cursorAnimated is set.
            AnimOp item = cellContainer.getItem(0);
            Sprite sprite = (Sprite) item.payload;

            switch (key) {
                // These keys go to GameMain.dispatchKey for detailPanel, not for the carousel
                // form.
                case 3:
                case 9:
                case 17:
                case 18:
                    super.dispatchKey(detailPanel, key);
                    break;

                // Adding levelCount keeps this sequence apart from modeId itself, so
                // onAnimationEnd steps backward. cursorAnimated blocks repeats until that call
                // clears it.
                case 5:
                case 19:
                    if (cursorAnimated == false) {
                        sprite.setSequence(BaseCanvas.modeId + BaseCanvas.levelCount);
                        cursorAnimated = true;
                    }
                    break;

                // Sequence modeId is below levelCount, so onAnimationEnd steps forward.
                case 7:
                case 20:
                    if (cursorAnimated == false) {
                        sprite.setSequence(BaseCanvas.modeId);
                        cursorAnimated = true;
                    }
                    break;

                default:
                    super.dispatchKey(cellContainer, key);
                    break;
            }
            return;
        }

        super.dispatchKey(menu, key);
    }

    private final void navigateFocus(int key) {
        // The language code is lowercased once. languageItemB exists only when it is "en" and
        // partnerUrl is set, and languageItemA only when portalUrl is set, which is why the
        // branches test the same conditions.
        String lang = langCodes[langIndex].toLowerCase();

        // With neither extra item, keys 7 and 20 cycle backItem, menuItem, settingsItem,
        // newGameItem, playItem, nextItem, continueItem and back to backItem. Keys 5 and 19 walk
        // that ring in reverse. Keys 3 and 17 cycle backItem, newGameItem, menuItem, playItem,
        // nextItem, continueItem, settingsItem, and keys 9 and 18 walk it in reverse. The extra
        // items are spliced into these rings.
        switch (key) {
            case 3:
            case 17:
                if (mainMenu.focusItem == backItem) {
                    mainMenu.focusItem = newGameItem;
                } else if (mainMenu.focusItem == menuItem) {
                    mainMenu.focusItem = playItem;
                } else if (mainMenu.focusItem == playItem) {
                    mainMenu.focusItem = nextItem;
                } else if (mainMenu.focusItem == continueItem) {
                    mainMenu.focusItem = settingsItem;
                } else if (portalUrl != null && mainMenu.focusItem == settingsItem) {
                    mainMenu.focusItem = languageItemA;
                } else if (lang.equals("en") && portalUrl == null && partnerUrl != null && mainMenu.focusItem == settingsItem) {
                    mainMenu.focusItem = languageItemB;
                } else if (mainMenu.focusItem == settingsItem) {
                    mainMenu.focusItem = backItem;
                } else if (mainMenu.focusItem == newGameItem) {
                    mainMenu.focusItem = menuItem;
                } else if (mainMenu.focusItem == nextItem) {
                    mainMenu.focusItem = continueItem;
                } else if (lang.equals("en") && partnerUrl != null) {
                    if (portalUrl != null) {
                        if (mainMenu.focusItem == languageItemA) {
                            mainMenu.focusItem = languageItemB;
                        } else if (mainMenu.focusItem == languageItemB) {
                            mainMenu.focusItem = backItem;
                        }
                    } else {
                        if (mainMenu.focusItem == languageItemB) {
                            mainMenu.focusItem = backItem;
                        }
                    }
                } else {
                    if (portalUrl != null && mainMenu.focusItem == languageItemA) {
                        mainMenu.focusItem = backItem;
                    }
                }
                break;

            // This is the reverse of keys 7 and 20: from nextItem it goes to languageItemA when
            // portalUrl is set, and from continueItem to languageItemB when that item exists.
            case 5:
            case 19:
                if (mainMenu.focusItem == backItem) {
                    mainMenu.focusItem = continueItem;
                } else if (mainMenu.focusItem == menuItem) {
                    mainMenu.focusItem = backItem;
                } else if (portalUrl != null && mainMenu.focusItem == nextItem) {
                    mainMenu.focusItem = languageItemA;
                } else if (mainMenu.focusItem == nextItem) {
                    mainMenu.focusItem = playItem;
                } else if (mainMenu.focusItem == settingsItem) {
                    mainMenu.focusItem = menuItem;
                } else if (mainMenu.focusItem == newGameItem) {
                    mainMenu.focusItem = settingsItem;
                } else if (mainMenu.focusItem == playItem) {
                    mainMenu.focusItem = newGameItem;
                } else if (portalUrl != null && mainMenu.focusItem == languageItemA) {
                    mainMenu.focusItem = playItem;
                } else if (lang.equals("en") && partnerUrl != null) {
                    if (mainMenu.focusItem == continueItem) {
                        mainMenu.focusItem = languageItemB;
                    } else if (mainMenu.focusItem == languageItemB) {
                        mainMenu.focusItem = nextItem;
                    }
                } else if (mainMenu.focusItem == continueItem) {
                    mainMenu.focusItem = nextItem;
                }
                break;

            // Here languageItemA sits between playItem and nextItem, and languageItemB between
            // nextItem and continueItem.
            case 7:
            case 20:
                if (mainMenu.focusItem == backItem) {
                    mainMenu.focusItem = menuItem;
                } else if (mainMenu.focusItem == menuItem) {
                    mainMenu.focusItem = settingsItem;
                } else if (mainMenu.focusItem == settingsItem) {
                    mainMenu.focusItem = newGameItem;
                } else if (mainMenu.focusItem == newGameItem) {
                    mainMenu.focusItem = playItem;
                } else if (portalUrl != null && mainMenu.focusItem == playItem) {
                    mainMenu.focusItem = languageItemA;
                } else if (mainMenu.focusItem == playItem) {
                    mainMenu.focusItem = nextItem;
                } else if (mainMenu.focusItem == continueItem) {
                    mainMenu.focusItem = backItem;
                } else if (lang.equals("en") && partnerUrl != null && mainMenu.focusItem == nextItem) {
                    mainMenu.focusItem = languageItemB;
                } else if (mainMenu.focusItem == nextItem) {
                    mainMenu.focusItem = continueItem;
                } else if (lang.equals("en") && partnerUrl != null) {
                    if (portalUrl != null) {
                        if (mainMenu.focusItem == languageItemB) {
                            mainMenu.focusItem = continueItem;
                        } else if (mainMenu.focusItem == languageItemA) {
                            mainMenu.focusItem = nextItem;
                        }
                    } else {
                        if (mainMenu.focusItem == languageItemB) {
                            mainMenu.focusItem = continueItem;
                        }
                    }
                } else {
                    if (portalUrl != null && mainMenu.focusItem == languageItemA) {
                        mainMenu.focusItem = nextItem;
                    }
                }
                break;

            // This is the reverse of keys 3 and 17: from backItem it goes to languageItemB or
            // languageItemA when they exist, and to settingsItem otherwise.
            case 9:
            case 18:
                if (mainMenu.focusItem == menuItem) {
                    mainMenu.focusItem = newGameItem;
                } else if (mainMenu.focusItem == playItem) {
                    mainMenu.focusItem = menuItem;
                } else if (mainMenu.focusItem == continueItem) {
                    mainMenu.focusItem = nextItem;
                } else if (mainMenu.focusItem == settingsItem) {
                    mainMenu.focusItem = continueItem;
                } else if (mainMenu.focusItem == newGameItem) {
                    mainMenu.focusItem = backItem;
                } else if (mainMenu.focusItem == nextItem) {
                    mainMenu.focusItem = playItem;
                } else if (portalUrl != null && mainMenu.focusItem == languageItemA) {
                    mainMenu.focusItem = settingsItem;
                } else if (lang.equals("en") && partnerUrl != null) {
                    if (portalUrl != null) {
                        if (mainMenu.focusItem == backItem) {
                            mainMenu.focusItem = languageItemB;
                        } else if (mainMenu.focusItem == languageItemB) {
                            mainMenu.focusItem = languageItemA;
                        }
                    } else {
                        if (mainMenu.focusItem == backItem) {
                            mainMenu.focusItem = languageItemB;
                        } else if (mainMenu.focusItem == languageItemB) {
                            mainMenu.focusItem = settingsItem;
                        }
                    }
                } else if (portalUrl != null) {
                    if (mainMenu.focusItem == backItem) {
                        mainMenu.focusItem = languageItemA;
                    }
                } else if (mainMenu.focusItem == backItem) {
                    mainMenu.focusItem = settingsItem;
                }
                break;

            // Keys outside the four pairs go to GameMain.dispatchKey, which may move focus itself.
            // The indexOf below then picks up whatever focusItem holds.
            default:
                super.dispatchKey(mainMenu, key);
                break;
        }
        // focusIndex is recomputed from focusItem after every key so the two stay in step.
        mainMenu.focusIndex = mainMenu.items.indexOf(mainMenu.focusItem);
    }

    public ListMenu createMainMenu() {
        // Builds the shared command items, the main menu, the pause menu and the lists that
        // bindItem compares against. It must run before any selection reaches bindItem.
        ListMenu panel = createPanel();

        // Root menu tree
        markerItem = GameMain.createChoice(16, strings[0]);
        // chooseCarItem, upgradeDoneItem and toolbarItem share caption 18 but are separate
        // objects; bindItem tells them apart by identity.
        chooseCarItem = GameMain.createChoice(18, strings[0]);
        redItem = GameMain.createChoice(19, strings[0]);
        greenItem = GameMain.createChoice(21, strings[0]);
        blueItem = GameMain.createChoice(20, strings[0]);
        upgradeDoneItem = GameMain.createChoice(18, strings[0]);
        pageItem = GameMain.createChoice(23, strings[0]);
        prevPageItem = GameMain.createChoice(10, strings[0]);
        infoItem = GameMain.createChoice(24, strings[0]);
        pauseHelpItem = GameMain.createChoice(3, strings[0]);

        toolbarItem = GameMain.createChoice(18, strings[0]);

        // Main menu items
        buildRootItems(panel);

        resumeItem = GameMain.createChoice(34, strings[0]);

        resetItem = GameMain.createChoice(43, strings[0]);
        quitRaceItem = GameMain.createChoice(5, strings[0]);

        // Each confirmation form gets its own accept object, so bindItem can tell which
        // confirmation was accepted.
        dummyItemA = new AnimOp(0, 14);
        dummyItemN = new AnimOp(0, 14);
        dummyItemT = new AnimOp(0, 14);
        dummyItemB = new AnimOp(0, 14);

        // cancelItem and noItem are built against the returned main panel, so forms using them
        // lead back there.
        cancelItem = GameMain.createWidgetItem(10, panel);
        noItem = GameMain.createWidgetItem(23, panel);

        // gameScreen is the pause menu, holding five items in order; bindItem compares source
        // against it to pick backToPauseItem over cancelItem.
        GameMain.gameScreen = GameMain.createHeader();
        GameMain.gameScreen.style |= 1;

        GameMain.gameScreen.addItem(resumeItem);
        GameMain.gameScreen.addItem(resetItem);
        GameMain.gameScreen.addItem(infoItem);
        GameMain.gameScreen.addItem(pauseHelpItem);
        GameMain.gameScreen.addItem(quitRaceItem);

        GameMain.gameScreen.resetLayout();
        // backToPauseItem is built after the pause menu exists, so it refers to the finished form.
        backToPauseItem = GameMain.createWidgetItem(10, GameMain.gameScreen);

        rootContainer = GameMain.createHeader();
        rootContainer.style |= 1;
        rootContainer.rightCommand = cancelItem;
        rootContainer.listener = this;

        // buildRootItems has already created levelItem, which createSecondaryContainer adds, so
        // this call must follow it.
        selectionContainer = createSecondaryContainer(true);
        pageListContainer = GameMain.createHeader();
        pageListContainer.style |= 1;

        // optionItems get one label per track, strings[7][1] followed by the number, for example
        // track index 0 is labelled with the number 1. bindItem maps a chosen label back to its
        // index as modeId.
        optionItems = new AnimOp[BaseCanvas.levelCount];
        for (int i = 0; i < BaseCanvas.levelCount; i++) {
            optionItems[i] = GameMain.createLabel(strings[7][1] + " " + (i + 1));
            pageListContainer.addItem(optionItems[i]);
        }

        // The list is rebuilt here with its back command aimed at panel, replacing the copy
        // buildRootItems made against mainMenu.
        pageListContainer.rightCommand = GameMain.createWidgetItem(10, panel);
        pageListContainer.leftCommand = null;

        pageListContainer.listener = this;
        pageListContainer.resetLayout();

        pageInfo.leftCommand = cancelItem;

        panel.resetLayout();

        // The main menu opens focused on backItem, which navigateFocus treats as the start of its
        // rings.
        panel.focusItem = backItem;
        panel.focusIndex = panel.items.indexOf(backItem);

        return panel;
    }

    public void buildRootItems(ListMenu panel) {
        // Also called from onGameDataLoaded after the text reloads, so every caption is rebuilt in
        // the new language. A null panel does nothing.
        if (panel == null) {
            return;
        }

        // The panel is emptied first, so repeated calls do not stack duplicate items.
        panel.items.removeAllElements();

        // Root menu tree
        continueItem = createMenuItem(1, 0, strings[0]);
        // createMenuItem takes the strings[0] index first and the icon second: backItem uses
        // caption 0 with icon 5.
        backItem = createMenuItem(0, 5, strings[0]);
        settingsItem = createMenuItem(2, 1, strings[0]);
        menuItem = createMenuItem(24, 2, strings[0]);
        playItem = createMenuItem(3, 3, strings[0]);
        nextItem = createMenuItem(4, 6, strings[0]);
        newGameItem = createMenuItem(5, 4, strings[0]);

        // The right soft command on the main menu is newGameItem, which leads to the exit
        // confirmation.
        panel.rightCommand = newGameItem;

        // The extra items are added ahead of the seven fixed items. languageItemB is created only
        // once and reused on later calls, while languageItemA is recreated each time.
        if (langCodes[langIndex].toLowerCase().equals("en")) {
            if (portalUrl != null) {
                languageItemA = createMenuItem(49, 7, strings[0]);
                panel.addItem(languageItemA);
            }
            if (partnerUrl != null) {
                if (languageItemB == null) {
                    languageItemB = createMenuItem(48, 8, strings[0]);
                }
                panel.addItem(languageItemB);
            }
        } else {
            if (portalUrl != null) {
                languageItemA = createMenuItem(49, 7, strings[0]);
                panel.addItem(languageItemA);
            }
        }

        panel.addItem(backItem);
        panel.addItem(continueItem);
        panel.addItem(menuItem);
        panel.addItem(settingsItem);
        panel.addItem(playItem);
        panel.addItem(nextItem);
        panel.addItem(newGameItem);

        // The logo item sits at (120, 5), the same point paintBackground and onLoadingFrame use
        // for images[3].
        ImageWrapper logo = images[3];

        AnimOp logoItem = new AnimOp(4, logo);
        logoItem.offsetX = 120;
        logoItem.scale = 5;
        logoItem.payloadType = 9;
        panel.addItem(logoItem);

        panel.resetLayout();

        panel.focusItem = backItem;
        panel.focusIndex = panel.items.indexOf(backItem);

        // The settings items are recreated here because their captions come from the reloaded
        // strings.
        resetProgressItem = GameMain.createChoice(51, strings[0]);
        confirmResetItem = GameMain.createChoice(14, strings[0]);

        // levelItem is built from the four values {36, 38, 39, 40}, and bindItem stores its
        // getIndex result as setting 1.
        int[] levelIds = new int[4];
        levelIds[0] = 36;
        levelIds[1] = 38;
        levelIds[2] = 39;
        levelIds[3] = 40;

        levelItem = new AnimOp(0, levelIds);
        levelItem.offsetY = 37;
        levelItem.flagsByte = 3;
        levelItem.spacing = 2;

        // levelSelectItem has langCount entries and exists only when there is more than one
        // language, so other code checks it for null.
        if (langCount > 1) {
            int[] langIds = new int[langCount];
            for (int i = 0; i < langCount; i++) {
                langIds[i] = 42;
            }
            levelSelectItem = new AnimOp(0, langIds);
            levelSelectItem.offsetY = 41;
            levelSelectItem.flagsByte = 3;
            levelSelectItem.spacing = 2;
        }

        // mainContainer is the full settings form shown without a scene, and selectionContainer
        // the compact one shown during a scene.
        mainContainer = createSecondaryContainer(false);
        selectionContainer = createSecondaryContainer(true);
        pageListContainer = GameMain.createHeader();
        pageListContainer.style |= 1;

        optionItems = new AnimOp[BaseCanvas.levelCount];
        for (int i = 0; i < BaseCanvas.levelCount; i++) {
            optionItems[i] = GameMain.createLabel(strings[7][1] + " " + (i + 1));
            pageListContainer.addItem(optionItems[i]);
        }

        // This copy refers to mainMenu; createMainMenu replaces it with one aimed at its own
        // panel.
        pageListContainer.rightCommand = GameMain.createWidgetItem(10, mainMenu);
        pageListContainer.leftCommand = null;

        pageListContainer.listener = this;
        pageListContainer.resetLayout();
    }

    public ListMenu createColorContainer() {
        // The three color items are added in the order red, green, blue, so item index equals the
        // levelFlag value bindItem assigns.
        ListMenu panel = GameMain.createHeader();
        panel.style |= 1;

        panel.addItem(redItem);
        panel.addItem(greenItem);
        panel.addItem(blueItem);

        panel.leftCommand = GameMain.createChoice(0, strings[0]);
        // The back command returns to mapPanel, the map the color choice was opened from.
        panel.rightCommand = GameMain.createWidgetItem(10, mapPanel);

        panel.listener = this;
        panel.resetLayout();

        // Focus starts on the current levelFlag, which must be 0, 1 or 2 to index the three items.
        panel.focusIndex = RaceGame.levelFlag;
        panel.focusItem = (AnimOp) panel.items.elementAt(panel.focusIndex);

        return panel;
    }

    private ListMenu createSecondaryContainer(boolean compact) {
        // The compact form holds only levelItem. The full form adds the language row, when more
        // than one language exists, and resetProgressItem.
        ListMenu panel = GameMain.createHeader();
        panel.style |= 1;

        panel.addItem(levelItem);
        // Style bit 0x40 is set only on forms that hold the language row.
        if (compact == false && langCount > 1) {
            panel.addItem(levelSelectItem);
            panel.style |= 0x40;
        }
        if (compact == false) {
            panel.addItem(resetProgressItem);
        }

        // dialogItem is created once and shared by both forms, so the one dialogItem check in
        // bindItem handles leaving either.
        if (dialogItem == null) {
            dialogItem = new AnimOp(0, 10);
        }
        panel.rightCommand = dialogItem;

        panel.listener = this;
        panel.resetLayout();
        return panel;
    }

    private void syncSelection() {
        // Copies the stored values into the choice items so the forms open on the current language
        // and setting 1.
        if (levelSelectItem != null) {
            levelSelectItem.setIndex(langIndex);
        }

        levelItem.setIndex(getSetting(1));
    }

    // Progress load
    public void onRecordLoaded(int id, DataStream stream) {

        // A null stream leaves every field as it was, so defaults stay in place when a record is
        // missing.
        if (stream == null) {
            return;
        }

        switch (id) {
            // The read order must match onRecordSaved case 0: settings bytes, langIndex, then the
            // three seed values that buildMessage hands to SessionSigner.
            case 0:
                stream.readBytes(GameMain.settings, 0, GameMain.settings.length);
                langIndex = stream.readByte();
                bootTime = stream.readLong();
                frameStart = stream.readInt();
                seed = stream.readInt();
                break;

            // The loop bounds come from levelCount and Player2.carCount. They must hold the same
            // values as when the record was written, or every later field is read from the wrong
            // offset.
            case 1:
                for (int i = 0; i < BaseCanvas.levelCount; i++) {
                    for (int j = 0; j < 5; j++) {
                        RaceGame.raceProgress[i][j] = stream.readInt();
                    }
                }

                for (int i = 0; i < Player2.carCount; i++) {
                    for (int j = 0; j < 4; j++) {
                        RaceGame.carStates[i][j] = stream.readByte();
                    }
                }

                for (int i = 0; i < RaceGame.achievedFlags.length; i++) {
                    RaceGame.achievedFlags[i] = stream.readBoolean();
                }
                for (int i = 0; i < RaceGame.unlockFlags.length; i++) {
                    RaceGame.unlockFlags[i] = stream.readBoolean();
                }
                for (int i = 0; i < RaceGame.completedLevels.length; i++) {
                    RaceGame.completedLevels[i] = stream.readBoolean();
                }
                for (int i = 0; i < RaceGame.helpShown.length; i++) {
                    RaceGame.helpShown[i] = stream.readBoolean();
                }
                // finishedFlag is the last field, after the four flag arrays, as onRecordSaved
                // writes it.
                RaceGame.finishedFlag = stream.readBoolean();
                break;

            // Record 2 holds only the car choice and color level.
            case 2:
                RaceGame.carIndex = stream.readByte();
                RaceGame.levelFlag = stream.readByte();
                break;
        }
    }

    // Progress save
    public void onRecordSaved(int id, DataStream stream) {

        // Each case writes the same fields, in the same order, that onRecordLoaded reads for that
        // id.
        switch (id) {
            case 0:
                stream.writeBytes(GameMain.settings, 0, GameMain.settings.length);

                stream.writeByte(langIndex);

                // Clearing timing here is what keeps the startItem branch from saving record 0
                // again until timing is set elsewhere.
                timing = false;
                stream.writeLong(bootTime);
                stream.writeInt(frameStart);
                stream.writeInt(seed);
                break;

            // Record 1 is sized by the current BaseCanvas.levelCount and Player2.carCount. With
            // levelCount 6 and carCount 3 it starts with 6 * 5 * 4 = 120 bytes of progress, then 3 *
            // 4 = 12 bytes of car state, then one boolean per entry of each flag array.
            case 1:
                for (int i = 0; i < BaseCanvas.levelCount; i++) {
                    for (int j = 0; j < 5; j++) {
                        stream.writeInt(RaceGame.raceProgress[i][j]);
                    }
                }

                for (int i = 0; i < Player2.carCount; i++) {
                    for (int j = 0; j < 4; j++) {
                        stream.writeByte(RaceGame.carStates[i][j]);
                    }
                }

                for (int i = 0; i < RaceGame.achievedFlags.length; i++) {
                    stream.writeBoolean(RaceGame.achievedFlags[i]);
                }
                for (int i = 0; i < RaceGame.unlockFlags.length; i++) {
                    stream.writeBoolean(RaceGame.unlockFlags[i]);
                }
                for (int i = 0; i < RaceGame.completedLevels.length; i++) {
                    stream.writeBoolean(RaceGame.completedLevels[i]);
                }
                for (int i = 0; i < RaceGame.helpShown.length; i++) {
                    stream.writeBoolean(RaceGame.helpShown[i]);
                }
                stream.writeBoolean(RaceGame.finishedFlag);
                break;

            case 2:
                stream.writeByte(RaceGame.carIndex);
                stream.writeByte(RaceGame.levelFlag);
                break;
        }

    }

    // Text reload
    public void onGameDataLoaded(DataReader reader) {
        // The table array is created on first load only; later loads pass each existing table to
        // readMessages and keep whatever it returns. Eighteen tables are made because indexes up
        // to 17 are used, such as strings[17] in createDialogContainer.
        if (strings == null) {
            strings = new String[18][];
        }

        for (int i = 0; i < strings.length; i++) {
            strings[i] = readMessages(strings[i], reader);
        }

        // detailContainer is dropped because its title came from the old strings; the languageItem
        // branches build a new one.
        detailContainer = null;

        // mainMenu is still null on the first load, so the rebuild runs only on later reloads.
        // Those reopen mainContainer focused on the language row.
        if (mainMenu != null) {
            buildRootItems(mainMenu);
            syncSelection();

            setCurrent(mainContainer);
            mainContainer.focusItem = levelSelectItem;
            mainContainer.focusIndex = mainContainer.items.indexOf(levelSelectItem);
        }
    }

    public void onLoadData(DataReader reader) {
        // levelCount is read first, because record 1, optionItems and pageListContainer are sized
        // from it. The trailing short is read only to advance past it.
        BaseCanvas.levelCount = reader.readByte();

        RaceGame.loadLevelData(reader);

        // These five image ids are the ones createScene drops. closeScene reloads all but
        // splashImage, which the 0x1000 form branch in bindItem clears.
        backgroundImage = loadImage(9);
        headerImage = loadImage(8);
        panelImage = loadImage(10);
        arrowImage = loadImage(6);
        splashImage = loadImage(7);

        reader.readShort();
    }

    // Sprite loading
    public void onLoadGame() {
        // The sprite byte tables are processed before any sprite built from them is acquired.
        BaseCanvas.processBytes(spriteData, true);

        Sprite.acquire(bgSprite);
        Sprite.acquire(frameSprite);
        Sprite.acquire(panelSprite);

        BaseCanvas.processBytes(cellImageIndex, true);
        Sprite.acquire(cellBackSprite);
        Sprite.acquire(cellFrontSprite);

        Sprite.acquire(spriteIndex);
        markerSprite = new Sprite(spriteIndex);
        markerSprite.setSequence(0);

        // Each of the three caption forms owns one sprite that onPaintWidget paints and advances
        // every frame: playerSprite for softKeys, enemySprite for titleBar and targetSprite for
        // helpContainer.
        playerSprite = new Sprite(spriteData[6]);
        Sprite.acquire(spriteData[6]);

        enemySprite = new Sprite(spriteData[3]);
        Sprite.acquire(spriteData[3]);

        targetSprite = new Sprite(spriteData[1]);
        Sprite.acquire(spriteData[1]);

        // Decode sprites
        Sprite.refreshImages();
    }

    // Widget paint
    public void onPaintWidget(ListMenu widget) {
        // The background has three cases: the main menu with its image, plain forms with a header,
        // and the detail or map panels, which get the framed column. After that, bits and identity
        // checks add the logo, splash and captions.
        Painter g = Platform.getRenderer();

        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if (backgroundImage != null && widget == mainMenu) {
            // Main menu background
            g.drawImage(backgroundImage, 0, 0, 20);
            // packedValue >> 16 is used as the strings[0] index of the focused item's caption. It
            // is measured in font 2 so the two images[1] markers sit either side of it.
            int index = mainMenu.focusItem.packedValue >> 16;
            int width = TextRenderer.getStringWidth(2, strings[0][index]);
            int cx = (GameMain.screenWidth - width) / 2;
            int cy = GameMain.screenHeight - (TextRenderer.getFontHeight(2) / 2) - 1;
            // The markers sit two thirds of an images[1] width outside the caption. With
            // screenWidth 240, a caption 60 wide and an image 12 wide, cx is 90 and ox is 4,
            // giving markers at x 82 and 158.
            int ox = GameMain.images[1].getWidth() / 3;

            // Main menu bottom icons
            paintRightLabel(cx - ox - ox, cy, false);
            paintRightLabel(cx + width + ox + ox, cy, true);
        } else if (widget != detailPanel && widget != mapPanel) {
            // Header background
            g.setColor(0x086B60);
            // With a header image, the fill starts below it and the image is drawn at the top.
            // Without one, the whole screen is filled.
            if (headerImage != null) {
                g.fillRect(0, headerImage.getHeight(), GameMain.screenWidth, GameMain.screenHeight - headerImage.getHeight());
                g.drawImage(headerImage, headerImage.getWidth() >> 1, 0, 17);
            } else {
                g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            }
        } else {
            // Header background
            if (widget == mapPanel) {
                g.setColor(0x086B60);
                if (headerImage != null) {
                    g.fillRect(0, headerImage.getHeight(), GameMain.screenWidth, GameMain.screenHeight - headerImage.getHeight());
                    g.drawImage(headerImage, headerImage.getWidth() >> 1, 0, 17);
                } else {
                    g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                }
            }

            // Main column background
            if (panelImage != null) {
                // The column is a 180 by 132 box centred at (screenWidth / 2, 218); with
                // screenWidth 240 it spans x 30 to 209 and y 152 to 283. Bands one image-height
                // tall are filled above and below it, and ow - 3 wide strips on each side.
                int cx = GameMain.screenWidth >> 1;
                int cy = 218;
                int cw = 180;
                int ch = 132;
                int ow = panelImage.getWidth() / 2;
                int oh = panelImage.getHeight();

                int upperColor = 0xF8E983;
                int darkColor = 0xF7E865;
                int highlightColor = 0xF2D14C;

                g.setColor(darkColor);
                g.fillRect(cx - (cw / 2), cy - (ch / 2), cw, ch);

                g.fillRect(cx - (cw / 2), cy - (ch / 2) - oh + 1, cw, oh - 1);
                g.fillRect(cx - (cw / 2), cy - (ch / 2) + ch, cw, oh - 1);

                g.setColor(highlightColor);
                g.drawLine(cx - (cw / 2), cy - (ch / 2) - oh, cx - (cw / 2) + cw - 1, cy - (ch / 2) - oh);
                g.drawLine(cx - (cw / 2), cy - (ch / 2) + ch + oh - 1, cx - (cw / 2) + cw - 1, cy - (ch / 2) + ch + oh - 1);

                g.setColor(darkColor);
                g.fillRect(cx - (cw / 2) + cw, cy - (ch / 2), ow - 3, ch);
                g.fillRect(cx - (cw / 2) - ow + 3, cy - (ch / 2), ow - 3, ch);

                g.setColor(highlightColor);
                g.drawLine(cx - (cw / 2) + cw + ow - 1, cy - (ch / 2), cx - (cw / 2) + cw + ow - 1, cy - (ch / 2) + ch - 1);
                g.drawLine(cx - (cw / 2) - ow, cy - (ch / 2), cx - (cw / 2) - ow, cy - (ch / 2) + ch - 1);

                g.setColor(upperColor);
                g.fillRect(cx - (cw / 2) + cw + ow - 3, cy - (ch / 2), 2, ch);
                g.fillRect(cx - (cw / 2) - ow + 1, cy - (ch / 2), 2, ch);

                // The two halves of panelImage supply the corners: the left half for the left
                // corners and the right half for the right. The bottom pair uses transform 1 at
                // the same x positions.
                g.drawRegion(panelImage, 0, 0, ow, oh, 0, cx - (cw / 2) - ow, cy - (ch / 2) - oh, 20); // left-top
                g.drawRegion(panelImage, ow, 0, ow, oh, 0, cx - (cw / 2) + cw, cy - (ch / 2) - oh, 20); // right-top
                g.drawRegion(panelImage, ow, 0, ow, oh, 1, cx - (cw / 2) + cw, cy + (ch / 2), 20); // right-bottom
                g.drawRegion(panelImage, 0, 0, ow, oh, 1, cx - (cw / 2) - ow, cy + (ch / 2), 20); // left-bottom
            }

            // detailPanel also gets the track text strings[5][modeId], wrapped to 200 in font 4
            // from y 158, then strings[6][modeId] in font 5 on the next line.
            if (widget == detailPanel) {
                String text = strings[5][BaseCanvas.modeId];
                int itemY = 158;

                String[] lines = ListMenu.wrapText(text, 200, 4);
                for (int i = 0; i < lines.length; i++) {
                    TextRenderer.drawString(4, lines[i], GameMain.screenWidth >> 1, itemY, 17);
                    itemY += TextRenderer.getFontHeight(4);
                }

                TextRenderer.drawString(5, strings[6][BaseCanvas.modeId], GameMain.screenWidth >> 1, itemY, 17);
                int bottomY = itemY + TextRenderer.getFontHeight(5);
            }
        }

        // Style bit 1, set by createLanguageForm, createPageContainer and the header-based forms,
        // adds the logo over any of the backgrounds above.
        if ((widget.style & 1) != 0) {
            paintBackground(widget);
        }
        // On 0x1000 forms splashImage is drawn with its bottom edge at mid-screen: with
        // screenHeight 320 and an image 100 high, py is 60. Once bindItem clears splashImage,
        // nothing is drawn.
        if ((widget.style & 0x1000) != 0) {
            int px = GameMain.screenWidth >> 1;
            if (splashImage != null) {
                int py = (GameMain.screenHeight / 2) - splashImage.getHeight();
                g.drawImage(splashImage, px, py, 17);
            }
        }

        // softKeys, titleBar and helpContainer hold the last form built by createDialogContainer,
        // createMessageContainer and createAchievementList, so only those forms get a caption and
        // animated sprite. Each sprite advances one step per paint.
        if (widget == softKeys) {
            int x = 20;
            int y = TextRenderer.getFontHeight(2);
            TextRenderer.drawString(2, strings[0][4], x, y, 20);
            playerSprite.paint(190, -30);
            playerSprite.setSequence(0);
            playerSprite.update();
        }

        if (widget == titleBar) {
            int x = 20;
            int y = TextRenderer.getFontHeight(2);
            TextRenderer.drawString(2, strings[0][3], x, y, 20);
            // The titleBar sprite is drawn only when no RaceGame instance exists, so it does not
            // appear while a race is running.
            if (RaceGame.instance == null) {
                enemySprite.paint(110, 110);
                enemySprite.setSequence(0);
                enemySprite.update();
            }
        }

        if (widget == helpContainer) {
            int x = 20;
            int y = TextRenderer.getFontHeight(2);
            TextRenderer.drawString(2, strings[0][2], x, y, 20);
            targetSprite.paint(270, 110);
            targetSprite.setSequence(0);
            targetSprite.update();
        }
    }

    public void paintBackground(ListMenu widget) {
        Painter g = Platform.getRenderer();

        // The logo is drawn at (120, 5), matching the logo item in buildRootItems and
        // onLoadingFrame.
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // Logo image
        g.drawImage(GameMain.images[3], 120, 5, 17);
    }

    public void paintWidget(ListMenu widget) {
        // paintCount rises before the null check, so the blink timer in onItemSelected advances on
        // every call.
        paintCount++;

        if (widget == null) {
            return;
        }

        Painter g = Platform.getRenderer();

        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // The map and track forms use their own painters, which draw every item directly. The
        // track form's detail panel is then painted through GameMain.paintWidget.
        if (widget == mapPanel) {
            paintCellMap();
        } else if (widget == cellContainer) {
            paintPanelOverlay();
            super.paintWidget(detailPanel);
        } else {
            super.paintWidget(widget);
        }
    }

    // Panel render
    private final void paintPanelOverlay() {
        // Paints the header background and labels of cellContainer, then its carousel item in
        // screen coordinates. The sprite advances only while cursorAnimated is set, so it holds
        // still between turns.
        onPaintWidget(cellContainer);

        Painter g = Platform.getRenderer();
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // Panel rows
        cellContainer.paintLabels(g);

        AnimOp item = cellContainer.getItem(0);
        // The translation is undone so the item and arrows use screen coordinates whatever the
        // labels left behind.
        g.translate(-g.getOriginX(), -g.getOriginY());
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // Panel row
        item.draw(g, 20, false);
        if (cursorAnimated != false) {
            ((Sprite) item.payload).update();
        }

        // Panel arrows
        Sprite sprite = (Sprite) item.payload;
        // The arrows are placed 45 pixels either side of the sprite centre and 63 below its y. The
        // right one is flipped.
        paintLabel(arrowImage, sprite.offsetX + 45, sprite.offsetY + 63, true);
        paintLabel(arrowImage, sprite.offsetX - 45, sprite.offsetY + 63, false);
    }

    private final void paintCellMap() {
        // focus is read before painting so the cursor decisions below use the focus held at the
        // start of this frame.
        int focus = mapPanel.focusIndex;
        onPaintWidget(mapPanel);

        Painter g = Platform.getRenderer();
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        mapPanel.paintLabels(g);

        for (int i = 0; i < mapPanel.items.size(); i++) {
            AnimOp item = (AnimOp) mapPanel.items.elementAt(i);

            // Each item is drawn after the translation is reset, so one item's drawing cannot
            // shift the next.
            g.translate(-g.getOriginX(), -g.getOriginY());
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

            item.draw(g, 20, false);

            // Every sprite item advances each frame except the car carousel, which advances only
            // while confirmed is set by a turn key.
            if (item.payloadType == 8 && (i == confirmRowIndex ? confirmed : true)) {
                ((Sprite) item.payload).update();
            }
        }

        // The turn arrows show only in view mode with the carousel focused, at the same offsets
        // paintPanelOverlay uses.
        if (inEditMode == false && focus == confirmRowIndex) {
            // Cursor arrows
            Sprite sprite = (Sprite) ((AnimOp) mapPanel.items.elementAt(mapPanel.focusIndex)).payload;
            paintLabel(arrowImage, sprite.offsetX + 45, sprite.offsetY + 63, true);
            paintLabel(arrowImage, sprite.offsetX - 45, sprite.offsetY + 63, false);
        }

        // In edit mode cursorSprite is drawn flush with the right edge at the focused row's y. Two
        // images[0] markers go above and below by half the row sprite height plus 2: a sprite 20
        // high puts them 12 away.
        if (inEditMode && (focus == cellItemA || focus == cellItemB || focus == cellItemC)) {
            Sprite sprite = (Sprite) ((AnimOp) mapPanel.items.elementAt(focus)).payload;
            int x = GameMain.screenWidth - cursorSprite.getWidth();
            int y = sprite.offsetY;
            cursorSprite.paint(x, y);
            int hh = (sprite.getHeight() >> 1) + 2;
            paintLeftLabel(x, y - hh, false);
            paintLeftLabel(x, y + hh, true);
        }
    }

    public static void pickRandomHint() {
        // Palette.stringIndexes maps the track to the strings table its hints come from. Fixed.abs
        // keeps the random value nonnegative before the modulo, so the index stays inside that
        // table.
        int index = Palette.stringIndexes[BaseCanvas.modeId];
        int random = Fixed.abs(RandomUtil.random(10)) % strings[index].length;
        Vector lines = new Vector();

        // The track text is wrapped only when it is wider than the screen less 40; with
        // screenWidth 240 that limit is 200. The hint below is always run through wrapTextLines.
        if (TextRenderer.getStringWidth(1, strings[5][BaseCanvas.modeId]) > GameMain.screenWidth - 40) {
            wrapTextLines(strings[5][BaseCanvas.modeId], 1, GameMain.screenWidth - 40, lines);
        } else {
            lines.addElement(strings[5][BaseCanvas.modeId]);
        }

        // A blank line separates the track text from the hint in pageLines.
        lines.addElement(new String(""));

        wrapTextLines(strings[index][random], 1, GameMain.screenWidth - 40, lines);

        // pageLines is what onLoadingFrame draws, so this must run before the loading screen
        // appears; bindItem calls it before each state 6.
        pageLines = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            pageLines[i] = (String) lines.elementAt(i);
        }
    }

    public void onLoadingFrame() {
        // Draws the loading screen: background fill, logo, the pageLines from pickRandomHint
        // starting at (20, 90) in font 1, and strings[0][44] centred at the bottom.
        Painter g = Platform.getRenderer();

        g.setColor(0x086B60);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        int w = GameMain.screenWidth;
        int h = GameMain.screenHeight;
        g.setClip(0, 0, w, h);
        g.drawImage(GameMain.images[3], 120, 5, 17);

        int innerWidth = 20;
        int y = 90;

        for (int i = 0; i < pageLines.length; i++) {
            TextRenderer.drawString(1, pageLines[i], innerWidth, y, 20);
            y += TextRenderer.getFontHeight(1);
        }

        String hint = strings[0][44];
        int hintWidth = TextRenderer.getStringWidth(2, hint);
        int hintHeight = TextRenderer.getFontHeight(2);
        int hx = (w - hintWidth) / 2;
        int hy = h - hintHeight - 1;

        // markerSprite is painted at the lower-right corner of the bottom prompt and advances one
        // step per frame.
        markerSprite.paint(hx + hintWidth, hy + hintHeight);
        markerSprite.update();
        TextRenderer.drawString(2, hint, hx, hy, 0);
    }

    public BaseCanvas createScene() {
        // The menu images are dropped before the scene is created; closeScene loads four of them
        // back.
        arrowImage = null;
        splashImage = null;
        panelImage = null;
        headerImage = null;
        backgroundImage = null;

        RaceGame.instance = new RaceGame();
        return RaceGame.instance;
    }

    public void closeScene() {
        // super.closeScene runs before the instance is cleared, and the dummyItemA branch calls
        // setBusyCount before this method, which the busyCount test below reads.
        super.closeScene();
        RaceGame.instance = null;

        backgroundImage = loadImage(9);
        headerImage = loadImage(8);
        panelImage = loadImage(10);
        arrowImage = loadImage(6);
        // modeId is taken from nextModeId before the next screen is built, so the track carousel
        // opens on that track.
        BaseCanvas.modeId = RaceGame.nextModeId;
        // A quick race, or a close with busyCount 2, goes straight to mainMenu. Otherwise the
        // result decides the next screen.
        if (RaceGame.quickRace == false && BaseCanvas.busyCount != 2) {
            // && binds tighter than ||: the pages or carousel come next when none of the three
            // result flags is set, or when the car is already complete. Otherwise the map opens in
            // edit mode. Example: isFirstPlace set and a car with an open column gives
            // buildMapContainer(true). checkCellComplete also sets the flags that call reads.
            if (!RaceGame.isFirstPlace && !RaceGame.challengeDone && !RaceGame.awardedBonus || checkCellComplete()) {
                if (pageCount > 0) {
                    setCurrent(createPageContainer(pageCursor));
                } else {
                    setCurrent(createTrackContainer());
                }
            } else {
                setCurrent(buildMapContainer(true));
            }
        } else {
            setCurrent(mainMenu);
        }
    }

    public String buildMessage() {
        // buildMessage copies communityUrl and the three values stored in record 0 into
        // SessionSigner before building the query from lastState and the language code.
        int lastState = MenuScreen.lastState;
        String lang = langCodes[langIndex];

        SessionSigner.sessionKey = communityUrl;
        SessionSigner.seedHigh = bootTime;
        SessionSigner.seedMid = frameStart;
        SessionSigner.seedLow = seed;

        // Build signed query
        return SessionSigner.buildQuery(lastState, lang);
    }

    public void onLoadComplete() {
        // Both splash images are released once loading completes, so paintSplash finds
        // splashBitmap null and draws nothing.
        splashBitmap = null;
        splashBitmap2 = null;
    }

    public boolean tick() {
        // Timing uses the low 32 bits of the clock. The int subtraction still gives the right
        // elapsed time across a wrap, as long as the interval is short.
        int elapsed = (int) Platform.nowMillis() - splashStart;
        switch (splashPhase) {
            // Phases advance 0, 1, 2 and tick returns true only when the sequence is done. Phase 0
            // loads the first image and starts the timer, returning false.
            case 0:
                splashPhase = 1;
                loadSplashImage();
                Platform.flushGraphics();

                splashStart = (int) Platform.nowMillis();
                return false;

            case 1:
                // After 2500 ms the second image is loaded if langIndex is a valid index into
                // langCodes; the phase advances and the timer restarts either way.
                if (elapsed > 2500) {
                    // Language splash
                    if (langCodes != null && langIndex >= 0 && langIndex < langCodes.length) {
                        splashBitmap = null;
                        splashBitmap2 = null;
                        splashBitmap = Platform.loadImage(0, "/splash");
                    }

                    splashPhase = 2;
                    Platform.flushGraphics();

                    splashStart = (int) Platform.nowMillis();
                }
                return false;

            case 2:
                // Phase 2 raises loadStep on every tick, driving the progress bar, and finishes
                // 2500 ms after the phase began.
                loadStep++;
                Platform.flushGraphics();
                if (elapsed > 2500) {
                    return true;
                }
                return false;

            default:
                return true;
        }
    }

    public void paintSplash() {
        // Nothing is painted until the first image has loaded, and again after onLoadComplete
        // clears it.
        if (splashBitmap == null) {
            return;
        }

        Painter g = Platform.getRenderer();
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        switch (splashPhase) {
            case 1:
                // Splash frames
                paintSplashBackground();
                g.drawImage(splashBitmap, GameMain.screenWidth / 2, GameMain.screenHeight / 2, 3);
                break;

            case 2:
                if (splashBitmap != null) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);

                    g.drawImage(splashBitmap, GameMain.screenWidth >> 1, 0, 17);
                }
                // The bar is 80 percent of the screen width and fills a tenth per loadStep, capped
                // at full. With screenWidth 240, maxBar is 192, and loadStep 3 gives 192 * 3 / 10
                // = 57.
                int maxBar = 80 * GameMain.screenWidth / 100;
                int barWidth = Math.min(maxBar, maxBar * GameMain.loadStep / 10);
                paintProgressBar(GameMain.screenWidth / 2, GameMain.screenHeight - 4, maxBar, barWidth);
                break;
        }
    }

    // Splash slide
    private void loadSplashImage() {
        splashBitmap = Platform.loadImage(0, "/br0");
    }

    // Splash background
    private void paintSplashBackground() {
        if (splashBitmap == null) {
            return;
        }

        Painter g = Platform.getRenderer();
        g.setColor(0x24469D);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        g.drawImage(splashBitmap, GameMain.screenWidth / 2, GameMain.screenHeight / 2, 3);
    }

    // Progress bar
    public static void paintProgressBar(int centerX, int y, int width, int filled) {
        // Draws a black frame and four rows, each split into a filled part from barColorsHi and
        // the rest from barColorsLo. The filled part is drawn only when filled exceeds 1, and the
        // rest only when filled is below width.
        Painter g = Platform.getRenderer();
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // startX centres the bar including its border: centerX 120 and width 192 give 120 - 97 =
        // 23. y moves up 6 so the four rows end above the given y.
        int startX = centerX - ((width + 2) / 2);
        y -= 6;

        g.setColor(0);
        g.fillRect(startX - 1, y - 1, width + 2, 6);

        for (int i = 0; i < 4; i++) {
            if (filled > 1) {
                g.setColor(barColorsHi[i]);
                g.drawLine(startX, y, startX + filled - 1, y);
            }

            if (filled < width) {
                g.setColor(barColorsLo[i]);
                g.drawLine(startX + filled, y, startX + width - 1, y);
            }

            y++;
        }
    }

    // Achievement page
    public ListMenu createAchievementList() {
        // The result is stored in helpContainer, which onPaintWidget checks to add the caption and
        // sprite. It lists the first ten achievedFlags, so that array needs at least ten entries.
        helpContainer = createSmallBar();
        helpContainer.rightCommand = cancelItem;
        helpContainer.leftCommand = null;
        helpContainer.listener = this;

        // Each entry shows its name in font 3, a blank line, status strings[7][7] when achieved or
        // [7][8] when not, another blank, and the description in font 1 with a trailing blank.
        for (int i = 0; i < 10; i++) {
            int statusCode = RaceGame.achievedFlags[i] ? 7 : 8;
            helpContainer.addWrappedText(strings[13][i], 3);
            helpContainer.addWrappedText("", 3);

            int alignment = RaceGame.achievedFlags[i] ? 6 : 6;
            helpContainer.addWrappedText(strings[7][statusCode], alignment);

            if (alignment == 6) {
                helpContainer.addWrappedText("", 6);
            }
            helpContainer.addWrappedText(strings[14][i], 1);
            helpContainer.addWrappedText("", 1);
        }
        helpContainer.resetLayout();
        return helpContainer;
    }

    public ListMenu createTitleBar() {
        // Lists strings[15] with a blank line after each entry; no commands or listener are set on
        // this form.
        ListMenu body = createSmallBar();
        for (int i = 0; i < strings[15].length; i++) {
            body.addWrappedText(strings[15][i], 1);
            body.addWrappedText("", 1);
        }
        return body;
    }

    public ListMenu createMessageContainer(AnimOp item) {
        // Same content as createTitleBar, but stored in titleBar so onPaintWidget adds its
        // caption, with the given item as the only command.
        titleBar = createSmallBar();
        titleBar.rightCommand = item;
        titleBar.leftCommand = null;
        titleBar.listener = this;
        for (int i = 0; i < strings[15].length; i++) {
            titleBar.addWrappedText(strings[15][i], 1);
            titleBar.addWrappedText("", 1);
        }
        titleBar.resetLayout();
        return titleBar;
    }

    public ListMenu createSoftKeys() {
        // Lists strings[17], then a line joining strings[0][29], ": " and "1.0"; no commands are
        // set.
        ListMenu forum = createSmallBar();
        for (int i = 0; i < strings[17].length; i++) {
            forum.addWrappedText(strings[17][i], 1);
        }
        forum.addWrappedText(strings[0][29].concat(": ").concat("1.0"), 1);
        return forum;
    }

    public ListMenu createSingleContainer(AnimOp info) {
        // Builds the same form as createDialogContainer with no left command.
        return createDialogContainer(null, info);
    }

    public ListMenu createDialogContainer(AnimOp left, AnimOp right) {
        // Stored in softKeys so onPaintWidget adds the caption and player sprite; the content
        // matches createSoftKeys.
        softKeys = createSmallBar();
        softKeys.rightCommand = right;
        softKeys.leftCommand = left;
        softKeys.listener = this;
        for (int i = 0; i < strings[17].length; i++) {
            softKeys.addWrappedText(strings[17][i], 1);
        }
        softKeys.addWrappedText(strings[0][29].concat(": ").concat("1.0"), 1);
        softKeys.resetLayout();
        return softKeys;
    }

    // Text image
    public static final ImageWrapper loadTextImage(int id) {
        // The resource path is "/tx" followed by the id, so id 3 loads "/tx3".
        return Platform.loadImage(0, "/tx" + id);
    }

    // UI image
    public static final ImageWrapper loadImage(int id) {
        // The resource path is "/im" followed by the id, so id 9 loads "/im9".
        return Platform.loadImage(0, "/im" + id);
    }

    private AnimOp continueItem;
    private AnimOp redItem;
    private AnimOp greenItem;
    private AnimOp blueItem;
    private AnimOp backItem;
    private AnimOp newGameItem;
    private AnimOp playItem;
    private AnimOp pauseHelpItem;
    private AnimOp nextItem;
    private AnimOp settingsItem;
    private AnimOp markerItem;
    private AnimOp upgradeDoneItem;
    private AnimOp pageItem;
    private AnimOp prevPageItem;
    private AnimOp chooseCarItem;
    private AnimOp resetItem;
    private AnimOp cancelItem;
    private AnimOp noItem;
    private AnimOp backToPauseItem;
    public static byte[] spriteData;
    public static byte spriteIndex;
    public static byte panelSprite;
    /**
     * Flipped by canHandleKey. While set, the quick-race color choice opens the track list, and
     * bindItem maps a chosen optionItems label to modeId.
     */
    public static boolean trackListCheat = false;
    /**
     * Read and cleared by the pageItem branch, so the dialog container appears at most once per
     * setting.
     */
    public static boolean pendingDialog = false;
    public static byte[] cellImageIndex;
    public static byte cellBackSprite;
    public static byte cellFrontSprite;
    public static short[] targetTimes;
    public static byte[] cellLevels;
    /**
     * Each entry is a boxed int packed by addPageEntry; only entries below pageCount are read.
     */
    public static Object[] pageEntries;
    public static int pageCount;
    public static int pageCursor;
    public static byte bgSprite;
    public static byte frameSprite;
    public static Sprite markerSprite;
    public static Sprite playerSprite;
    public static Sprite enemySprite;
    public static Sprite targetSprite;
    /**
     * Per-icon sprite offsets that createMenuItem copies onto each main-menu sprite; both arrays
     * have nine entries, so icons run 0 to 8.
     */
    public static final int[] pageEntryX = {116, 120, 122, 120, 120, 120, 46, 110, 120};
    public static final int[] pageEntryY = {153, 153, 160, 153, 121, 151, 164, 164, 165};
    private ListMenu rootContainer;
    private AnimOp[] optionItems;
    /**
     * Passed to SessionSigner.buildQuery by buildMessage; it starts at -1.
     */
    public static int lastState = -1;


    private ListMenu helpContainer;
    private AnimOp quitRaceItem;
    private AnimOp resumeItem;
    private AnimOp dummyItemA;
    private AnimOp dummyItemN;
    private AnimOp dummyItemB;
    private AnimOp dummyItemT;
    private AnimOp menuItem;
    private AnimOp infoItem;
    private ListMenu mainContainer;
    private ListMenu selectionContainer;
    private AnimOp dialogItem;
    private AnimOp creditItem;
    private AnimOp levelItem;
    private AnimOp levelSelectItem;
    private AnimOp resetProgressItem;
    private AnimOp confirmResetItem;
    private AnimOp soundToggleItem;
    /**
     * The same string ids createMainMenu uses for redItem, blueItem and greenItem, listed in
     * levelFlag order 0, 1, 2.
     */
    public static final int[] colorStringIds = {19, 21, 20};
    private AnimOp languageItemA;
    private ListMenu detailContainer;
    private AnimOp toolbarItem;
    private AnimOp languageItemB;
    public ListMenu mapContainer;
    private AnimOp previousItem;
    private AnimOp confirmItem;
    private AnimOp quitItem;
    public static byte[] levelFiles;
    private AnimOp startItem;
    private static String[] pageLines;
    /**
     * Set by each settings change and by the progress reset, cleared on opening the settings form;
     * dialogItem saves record 0 only while it is set.
     */
    private boolean changed;
    /**
     * Raised on every paintWidget call; onItemSelected uses bit 4 for blinking.
     */
    public static int paintCount;
    private int frameCount = 1;
    private static ImageWrapper backgroundImage;
    private static ImageWrapper headerImage;
    private static ImageWrapper arrowImage;
    private static ImageWrapper splashImage;
    private static ImageWrapper panelImage;
    private String currentMessage;
    private ListMenu pageInfo = new ListMenu(0, 0);
    private ListMenu pageListContainer;
    private ListMenu cellContainer;
    private ListMenu detailPanel;
    private ListMenu mapPanel;
    /**
     * Filled flags set by checkCellComplete: X for column 2, Y for column 1 and Z for column 0. A
     * set flag trims the column in buildMapContainer and stops points moving into or out of that
     * row.
     */
    private boolean cellFilledX;
    private boolean cellFilledY;
    private boolean cellFilledZ;
    /**
     * The latest info page; keys on it go straight to its commands.
     */
    private ListMenu tempContainer;
    /**
     * Item indexes of the three map rows in mapPanel, recorded by buildMapContainer.
     */
    private int cellItemA;
    private int cellItemB;
    private int cellItemC;
    /**
     * Item index of the car carousel in mapPanel.
     */
    private int confirmRowIndex;
    /**
     * Item index of the view-mode header in mapPanel.
     */
    private int lastRowIndex;
    /**
     * Set when a car-carousel turn starts and cleared in onAnimationEnd; while set, map keys and
     * commands are ignored and the carousel sprite advances.
     */
    private boolean confirmed;
    /**
     * True when the map was built for upgrading; decides the key handling, soft commands and
     * painting for mapPanel.
     */
    private boolean inEditMode;
    /**
     * Created only in edit mode; paintCellMap draws it beside the focused row.
     */
    private Sprite cursorSprite;
    /**
     * The track carousel's counterpart to confirmed.
     */
    private boolean cursorAnimated;
    /**
     * Low 32 bits of the clock when the current splash phase began.
     */
    private int splashStart;
    /**
     * Splash phase used by tick and paintSplash: 0 before loading, 1 for the first image, 2 for
     * the second image with the progress bar.
     */
    private int splashPhase;
    private ImageWrapper splashBitmap;
    private ImageWrapper splashBitmap2;
    /**
     * One color per bar row in paintProgressBar; both arrays need four entries to match its loop.
     */
    private static final int[] barColorsHi = {0xBFBBC1, 0xBFBBC1, 0xBFBBC1, 0xBFBBC1};
    private static final int[] barColorsLo = {0x000000, 0x000000, 0x000000, 0x000000};
}
