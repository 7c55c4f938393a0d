/**
 * Runs an abstract game application as a state machine. onUpdate moves state through init (0),
 * data loading (1), menu (2), scene (3), orientation error (5), scene load (6) and scene wait (7),
 * while the static mode picks what onPaint draws. Loading reads option records, languages, title
 * images and sounds, sprite definitions, fonts and localized text, then builds the main menu and
 * the start widget; subclasses hook in through the empty on* methods and the abstract factories.
 * Keys go straight to the scene in mode 3 and are otherwise queued in pendingCommand for the menu
 * loop, except for a digit code sequence that onKeyPressed collects and onPaint overlays. Most
 * state is static and is shared through the single instance that the constructor registers.
 */
public abstract class GameMain extends GameListener
{
    /**
     * Set by the constructor; pumpLoading does nothing while it is still null.
     */
    public static GameMain    instance = null;
    /**
     * Localized text tables; row 0 supplies the play form title at index 27 and the orientation
     * message at index 54, which onSizeChange reads only when the table and entry are present.
     */
    public static String[][]  strings;

    static final int          KEY_HOME    = 36;
    static final int          KEY_END     = 35;
    public static final int[] keyCodes    =
                                              {KEY_HOME, KEY_END};

    /**
     * Current step of onUpdate's switch; while it is 5, onKeyPressed ignores every key.
     */
    public int                state;
    /**
     * Chooses what onPaint draws: 1 splash, 2 current widget, 3 scene, 4 loading frame, 5
     * orientation error. Mode 3 also routes key presses and releases to the scene.
     */
    public static int         mode        = 0;
    public static BaseCanvas  scene;

    public static int         screenWidth, screenHeight;
    /**
     * Key queued outside mode 3 and read once per menu frame; 0 means no key, and a newer key
     * overwrites an unread one.
     */
    public static int         pendingCommand;
    /**
     * True when record 0 was absent at init; records are then written rather than read, and a
     * language form may be shown first.
     */
    public static boolean     firstStart  = false;

    /**
     * Both stay -1 until loadLanguages runs; after that, only the first langCount entries of
     * langCodes are usable.
     */
    public static int         langCount   = -1;
    public static int         langIndex   = -1;
    public static String[]    langCodes;
    public static String      portalUrl, partnerUrl, communityUrl, bonusURL;

    /**
     * Collected digits packed as 4-bit nibbles, newest in the lowest nibble; cheatLength counts
     * them up to 4.
     */
    private int               cheatCode, cheatLength;
    public boolean            cheatEnabled;
    /**
     * cheatPending is true while digits are being collected; cheatToggle asks the next menu or
     * scene frame to pass cheatCode on.
     */
    private boolean           cheatPending, cheatToggle;
    public ListMenu           currentWidget;
    public ListMenu           mainMenu;
    public static ListMenu    gameScreen;
    /**
     * onPause sets transitionPending and onResume sets transitionDone; the menu and scene states
     * return early while only the first is set.
     */
    private boolean           transitionDone, transitionPending;
    public static boolean     paused      = false;
    public static int         loadStep;
    /**
     * While true, resuming the menu after a pause does not restart sound 0.
     */
    private static boolean    loadingScene;
    /**
     * Set by the first key press, together with frameStart and seed.
     */
    public static boolean     timing;
    public static long        bootTime;
    public static int         frameStart;
    public static int         seed;
    public static ListMenu    titleBar;
    public static ListMenu    softKeys;
    public static ImageWrapper[] images;
    public static byte[]      imageFlags;
    public static ImageWrapper[]      sprites;
    public static byte[]      spriteFlags;
    public static boolean     showingLoading;
    /**
     * Sound level saved by createPlayForm before it mutes; -1 until then.
     */
    public static byte        savedSoundLevel = -1;
    public static String[]    errorLines;
    /**
     * State and mode in force when the orientation error began, restored by onSizeChange.
     */
    public static int         savedState, savedMode;

    /**
     * Option bytes by index: index 1 is the sound level passed to SoundManager, and index 2 is
     * only acted on while index 1 is above zero.
     */
    public static byte[]      settings    =
                                              {0, 0, 0, 0, 0, 1, 0};

    // getter/setter methods
    public static final byte getSetting(int i)
    {
        return settings[i];
    }

    /**
     * Values are stored as bytes, and only indices 1 and 2 trigger sound changes, so the
     * constructor's calls for 5 and 6 just store.
     */
    public static void setSetting(int i, int v)
    {
        // The old value is read before the write so transitions can be seen; for example,
        // setSetting(1, 3) with old 0 and no scene sets level 3 and plays sound 0.
        int old = settings[i];
        settings[i] = (byte) v;
        if (i == 1)
        {
            if (v == 0)
            {
                SoundManager.stopSound();
            }
            else
            {
                SoundManager.setSoundLevel(v);
                if ((GameMain.scene == null) && (old == 0))
                {
                    SoundManager.playSound(0);
                }
            }
        }
        // For index 2 while sound is on: leaving 1 for 0 or 2 with no scene starts sound 0, and
        // entering 1 from 0 or 2 stops sound.
        if (i == 2 && settings[1] > 0)
        {
            if (old == 1 && (v == 0 || v == 2) && GameMain.scene == null)
            {
                SoundManager.playSound(0);
            }
            if (v == 1 && (old == 0 || old == 2))
            {
                SoundManager.stopSound();
            }
        }
    }

    /**
     * Registers the singleton, records the boot time, forces settings 5 and 6 to 1 and allocates
     * four title image slots.
     */
    public GameMain()
    {
        // singleton
        instance = this;

        bootTime = Platform.nowMillis();

        setSetting(5, 1);
        setSetting(6, 1);

        
        // loadTitles writes the title bundle's images into these slots by index.
        images = new ImageWrapper[4];
        imageFlags = new byte[4];
        
    }

    /**
     * A live scene is reset, and menu and scene updates hold until onResume marks the transition
     * done.
     */
    public void onPause()
    {
        transitionPending = true;

        if (scene != null)
        {
            scene.reset();
        }
    }

    public void onResume()
    {
        transitionDone = true;
    }

    public void onKeyPressed(int code)
    {
        if (state == 5)
        {
            return;
        }

        // Only the first key, while frameStart is still 0, starts timing and draws a 32-range
        // seed.
        if (frameStart == 0)
        {
            timing = true;
            frameStart = (int) Platform.nowMillis();
            seed = RandomUtil.random(32);
        }

        if (cheatPending)
        {
            // Key 11 ends entry. Exactly three digits packing to 0 (three presses of key 1) flip
            // cheatEnabled; any other entry raises cheatToggle, but only when cheats are already
            // on.
            if (code == 11)
            {
                if (cheatCode == 0 && cheatLength == 3)
                {
                    cheatEnabled = !cheatEnabled;
                }
                else
                {
                    cheatToggle = cheatEnabled;
                }

                cheatPending = false;
            }
            else
            {
                if (cheatLength != 4 && code >= 1 && code <= 10)
                {
                    // Key codes 1..10 become digits 0..9; for example, keys 3 then 5 give
                    // cheatCode 0x24 with length 2. A fifth digit or any other key cancels entry.
                    cheatCode = (cheatCode << 4) | (code - 1);
                    cheatLength++;
                }
                else
                {
                    cheatPending = false;
                }
            }
        }
        else
        {
            // Key 12 starts a new entry only when cheats are on or no scene exists.
            if (code == 12)
            {
                if (cheatEnabled || (GameMain.scene == null))
                {
                    cheatCode = 0;
                    cheatLength = 0;
                    cheatPending = true;
                }
            }
            else
            {
                // In mode 3 the scene handles the key at once; otherwise it waits for the menu
                // loop.
                if (mode == 3)
                {
                    scene.keyPressed(code);
                }
                else
                {
                    pendingCommand = code;
                }
            }
        }
    }

    /**
     * Releases matter only to a running scene; menus act on presses alone.
     */
    public void onKeyReleased(int code)
    {
        if (mode == 3)
        {
            scene.keyReleased(code);
        }
    }

    public void onUpdate()
    {
        int code;

        switch (state)
        {
        case 0: // init
            // onSizeChange may switch to state 5 here with savedState 0, so the whole init step
            // reruns once the orientation is right again.
            onSizeChange(Platform.getScreenWidth(), Platform.getScreenHeight());

            if (mode == 5) // wrong orientation
            {
                Platform.flushGraphics();
                return;
            }

            Debug.log(4, "firststart:");
            // A missing record 0 marks the first run.
            firstStart = Platform.readRecord(0) == null;
            Debug.log(4, firstStart ? "YES" : "NO");
            state = 1;
            mode = 1;
            break;

        case 1: // load data
            Debug.log(4, "loading options " + loadStep);
            // Record 0 is read before languages so that whatever onRecordLoaded sets is in place
            // when loadLanguages checks langIndex.
            if (!firstStart)
            {
                loadRecord(0);
            }

            Debug.log(4, "loading language " + loadStep);

            // True only when the locale decided among more than one usable language.
            boolean changeLang = loadLanguages();

            Logger.log("LangIndex: " + langIndex);

            // Each tick advances loadStep; subclasses may use it to track or pace loading.
            tick();

            Debug.log(4, "loading title bundle " + loadStep);
            loadTitles();

            tick();

            Debug.log(4, "loading sprites " + loadStep);
            loadSprites();

            Debug.log(4, "loading fonts " + loadStep);
            loadFonts();

            tick();

            Debug.log(4, "update language " + loadStep);
            reloadText();

            tick();

            Debug.log(4, "loading game " + loadStep);
            onLoadGame();

            // If the orientation changed during onLoadGame, state is already 5 with savedState 1,
            // so this whole step restarts from the top once restored.
            if (mode == 5)
            {
                Platform.sleep(200);
                return; // wrong orientation
            }

            Debug.log(4, "wait " + loadStep);

            // Repeats until a subclass tick reports readiness; the base tick returns true at once.
            while (tick() == false)
            {
                Platform.sleep(200);
            }

            Debug.log(4, "done " + loadStep);

            onLoadComplete();
            Debug.log(4, "creating main menu");
            // The main menu must exist before createStartWidget, which builds the play form around
            // it.
            mainMenu = createMainMenu();

            Debug.log(4, "loading done");
            // The language form appears only on a first run with more than one usable language.
            if (firstStart)
            {
                Debug.log(4, "FirstStart ");
                if (changeLang)
                {
                    Debug.log(4, "changeLang : " + langIndex);

                    setCurrent(createLanguageForm());
                    

                }
                else
                {
                    setCurrent(createStartWidget());
                }
            }
            else
            {
                setCurrent(createStartWidget());
            }
            onFinishLoad();

            // A first run initializes level tables, then writes records 0, 2 and 1. Later runs
            // read 2 and 1 here, record 0 having been read at the start of this step.
            if (firstStart)
            {
                Debug.log(4, "saving RMS");
                RaceGame.initLevelTables();
                saveRecord(0);
                saveRecord(2);
                saveRecord(1);
                Debug.log(4, "saving RMS DONE");
            }
            else
            {
                Debug.log(4, "loading RMS");
                loadRecord(2);
                loadRecord(1);
                Debug.log(4, "loading RMS done");
            }


            if (mode == 5)
            {
                Platform.sleep(200);
                return; // wrong orientation
            }

            // Clearing pendingCommand drops keys pressed while loading.
            state = 2;
            mode = 2;
            pendingCommand = 0;
            break;

        case 2: // menu
            // After a pause, the menu waits for resume and drops the queued key. With no scene it
            // pauses half a second, then restarts sound 0 unless a scene is loading.
            if (transitionPending)
            {
                if (!transitionDone)
                {
                    return;
                }

                pendingCommand = 0;
                transitionPending = false;
                transitionDone = false;

                if (GameMain.scene == null)
                {
                    Platform.sleep(500);
                    if (!loadingScene)
                    {
                        SoundManager.playSound(0);
                    }
                }
            }

            // A finished code entry goes once to the scene, or to canHandleKey when there is none.
            if (cheatToggle)
            {
                cheatToggle = false;
                if (scene != null)
                {
                    scene.onKey(cheatCode);
                }
                else
                {
                    canHandleKey(cheatCode);
                }
            }

            // Read and cleared before dispatch, so a key queued during dispatch is kept for the
            // next frame.
            code = pendingCommand;
            pendingCommand = 0;

            if (code != 0)
            {
                dispatchKey(currentWidget, code);

                // A handler that leaves state 2, such as one starting a scene, skips this frame's
                // throttle.
                if (state != 2)
                {
                    return;
                }
            }

            throttle();
            break;

        case 3: // scene
            boolean transition = false;

            if (transitionPending)
            {
                if (!transitionDone)
                {
                    return;
                }

                transition = true;
                transitionPending = false;
                transitionDone = false;
            }

            // Either a resume after pause or BaseCanvas.started sends play back to the menu on
            // gameScreen. started also resets the scene, and sound stops only when no pause
            // transition was involved.
            boolean started = BaseCanvas.started;

            if (transition || started)
            {
                if (started)
                {
                    scene.reset();
                }

                state = 2;
                gameScreen.resetLayout();
                setCurrent(gameScreen);
                if (!transition)
                {
                    SoundManager.stopSound();
                }

                return;
            }

            if (cheatToggle)
            {
                cheatToggle = false;
                if (scene != null)
                {
                    scene.onKey(cheatCode);
                }
                else
                {
                    canHandleKey(cheatCode);
                }
            }

            // A true result from scene.update ends the scene through closeScene.
            if (scene.update())
            {
                closeScene();
            }

            break;

        // Idles while the orientation error is shown; onSizeChange restores the saved state.
        case 5:
            Platform.flushGraphics();
            Platform.sleep(200);
            break;

        case 6: // load scene
            // The scene is built in this step, then mode 4 keeps onPaint drawing loading frames
            // during state 7.
            showingLoading = true;
            startGameScene();
            state = 7;
            mode = 4;
            break;

        case 7: // wait scene
            // Keys and pause flags gathered while loading are dropped before the half-second wait
            // and the switch into the scene.
            pendingCommand = 0;
            transitionPending = false;
            transitionDone = false;
            Platform.flushGraphics();

            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            state = 3;
            mode = 3;
            showingLoading = false;
            break;
        }
    }

    public void onFinishLoad()
    {

    }

    /**
     * Aims for 14 frames per second: 1000/14 is 71 ms minus the flush time. A 21 ms flush leaves a
     * 50 ms sleep, delays of 10 ms or less are skipped, and sleeps are capped at 100 ms.
     */
    public void throttle()
    {
        {
            int start = (int) Platform.nowMillis();
            Platform.flushGraphics();

            int delay = (1000 / 14) -
                        ((int) Platform.nowMillis() - start);

            if (delay > 10)
            {
                Platform.sleep(Math.min(100, delay));
            }
        }
    }

    public void paintSplash()
    {
    }

    public void onLoadComplete()
    {

    }

    /**
     * The wait loop in state 1 repeats until this returns true, so overrides can hold loading
     * until ready.
     */
    public boolean tick()
    {
        ++loadStep;
        return true;
    }

    /**
     * Lets long-running code advance loading ticks; it does nothing outside state 1 or before
     * construction.
     */
    public static void pumpLoading()
    {
        if (instance == null)
        {
            return;
        }

        if (instance.state == 1)
        {
            instance.tick();
        }
    }

    /**
     * Fonts are cleared and reloaded only when TextRenderer.selectLocale returns true.
     */
    public static void loadFonts()
    {
        if (!TextRenderer.selectLocale())
        {
            return;
        }

        TextRenderer.clearAllFonts();
        loadFontData();
    }

    public static void loadFontData()
    {
        DataReader in = Platform.openResource(TextRenderer.currentFontPath);
        TextRenderer.loadFonts(in);
        in.close();
    }

    /**
     * Reads /lang as a string array of codes followed by name/value pairs. Codes without an
     * /l18n__ bundle are dropped by compacting in place: codes a, b, c with only b missing give
     * langCount 2 and c at index 1.
     */
    private boolean loadLanguages()
    {
        DataReader in = Platform.openResource("/lang");

        if (in == null)
        {
            langCount = 0;
            langCodes = null;
            return false;
        }

        langCodes = RandomUtil.readStringArray(in);

        langCount = 0;
        for (int i = 0; i < langCodes.length; i++)
        {
            Platform.logFlag(langCodes[i] != null, "invalid langCodes");
            DataReader bundle = Platform.openResource("/l18n__".concat(langCodes[i]));

            if (bundle == null)
            {
                langCodes[i] = null;
            }
            else
            {
                langCodes[langCount] = langCodes[i];

                bundle.close();
                langCount++;
            }
        }

        // Pairs are read until the reader reports an error. Known names set the URL fields through
        // resolveUrl, and other names are skipped.
        while (!in.hasError())
        {
            String name = in.readUTF();
            String value = in.readUTF();
            name.length();

            if ("portalURL".equals(name))
            {
                portalUrl = resolveUrl(value);
            }
            if ("bonusURL".equals(name))
            {
                bonusURL = resolveUrl(value);
            }
            if ("disneyURL".equals(name))
            {
                partnerUrl = resolveUrl(value);
            }
            if ("communityURL".equals(name))
            {
                communityUrl = resolveUrl(value);
            }
        }

        in.close();

        // A langIndex already in range is kept, and false means no language form is offered.
        if (langIndex >= 0 && langIndex < langCount)
        {
            return false;
        }

        String lang = Platform.getLocale();

        if (lang == null)
        {
            langIndex = 0;
        }
        else
        {
            // Otherwise the first usable code that prefixes the platform locale is chosen, with 0
            // as the fallback; for example, locale "de-DE" matches code "de".
            for (langIndex = 0; langIndex < langCount;)
            {
                if (lang.startsWith(langCodes[langIndex]))
                {
                    break;
                }

                langIndex++;
            }
            if (langIndex >= langCount)
            {
                langIndex = 0;
            }
        }

        return langCount > 1;
    }

    /**
     * Reads /l in a fixed order: title images, then sounds, then subclass data, all from one
     * sequential stream.
     */
    public void loadTitles()
    {
        DataReader in = Platform.openResource("/l");

        // Masked to an unsigned count of 0..255.
        int imageCount = in.readByte() & 0xFF;

        for (int i = 0; i < imageCount;)
        {
            RandomUtil.readFrame(in, GameMain.images, GameMain.imageFlags, i, -1);

            // After a read, imageFlags[i] is taken as that image's frame count. With 3, the index
            // advances by 3 and two more frames are read into slot 0; with 0 or 1, it advances by
            // 1.
            int frames = imageFlags[i];

            i += Math.max(1, frames);
            for (; frames > 1; frames--)
            {
                RandomUtil.readFrame(in, GameMain.images, GameMain.imageFlags, 0, -1);
            }
            tick();
        }

        // load sounds
        SoundManager.loadSounds(in);
        
        // load custom data
        onLoadData(in);
        in.close();
    }

    public void onLoadData(DataReader in)
    {
    }

    public void onLoadGame()
    {
    }

    /**
     * Reads /spr: the fragment pool size and fragments, then the sprite definitions, each with
     * pivot set to its index before readDef.
     */
    public void loadSprites()
    {
        DataReader in;
        in = Platform.openResource("/spr");

        Sprite.allocate(in.readShort());
        Sprite.readFragments(in);

        int spriteCount = in.readShort();
        Sprite.allocateSprites(spriteCount);

        Sprite firstEmptySprite = null;

        for (int i = 0; i < spriteCount; i++)
        {
            Sprite sprite = new Sprite();
            sprite.pivot = i;
            sprite.readDef(in);

            // Every sprite with no sequences after the first empty one is replaced by that first
            // instance, so several sprites[] slots can hold the same object.
            if (sprite.getSequenceCount() == 0)
            {
                if (firstEmptySprite == null)
                {
                    firstEmptySprite = sprite;
                }
                else
                {
                    sprite = firstEmptySprite;
                }
            }

            Sprite.sprites[i] = sprite;
        }

        in.close();
    }

    /**
     * Clearing BaseCanvas.started keeps state 3 from bouncing straight back to the menu. The
     * widget is hidden, loading is shown and sound stops before the scene is created, initialized
     * and restarted; then this blocks while the orientation error mode is active.
     */
    public void startGameScene()
    {
        BaseCanvas.started = false;
        setCurrent(null);
        enterLoadingMode();
        SoundManager.stopSound();
        // createScene's result is used at once, so subclasses must override it.
        GameMain.scene = createScene();
        GameMain.scene.onInit();
        GameMain.scene.restart();

        while (mode == 5)
        {
            Platform.sleep(300);
        }
        loadingScene = false;
    }

    /**
     * Re-enters an existing scene without recreating it, so scene must already be set.
     */
    public void resumeGame()
    {
        setCurrent(null);
        loadingScene = false;
        scene.restart();
        state = 3;
        mode = 3;
    }

    public BaseCanvas createScene()
    {
        return null;
    }

    /**
     * After this, scene is null; setSetting, key handling and the menu state check that to know no
     * game is running.
     */
    public void closeScene()
    {
        SoundManager.stopSound();
        state = 2;
        mode = 2;
        scene.onHide();
        scene = null;
        SoundManager.playSound(0);
    }

    public void onPaint()
    {
        Painter g = Platform.getRenderer();
        // Moves the origin back to 0,0 so every mode paints in screen coordinates.
        g.translate(-g.getOriginX(), -g.getOriginY());

        
        switch (GameMain.mode)
        {

        case 1: // initialization
            // Splash mode refreshes the cached screen size that later layout code uses.
            screenWidth = Platform.getScreenWidth();
            screenHeight = Platform.getScreenHeight();
            paintSplash();
            break;

        case 2: // menu
            paintWidget(currentWidget);
            break;

        case 3: // game

            scene.resume();

            break;

        case 4: // loading

            onLoadingFrame();
            break;

        case 5: // orientation

            paintError();
            break;

        }

        // The overlay shows 'C' in green, and while entering, char 12 plus one digit per nibble,
        // highest first. cheatCode 0x24 with length 2 uses shift 4 then 0 and draws C, char 12,
        // '2', '4'.
        if (cheatEnabled)
        {
            int pos = 0;
            char[] num = RandomUtil.numBuffer;
            num[pos++] = 'C';

            if (cheatPending)
            {
                num[pos++] = 12;

                int shift = 4 * cheatLength - 4;

                for (int i = 0; i < cheatLength; i++)
                {
                    int n = (cheatCode >> shift) & 0xF;
                    num[pos++] = (char) ('0' + n);

                    shift -= 4;
                }
            }

            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(0xFF00);
            g.drawChars(0, num, 0, pos, 0, 12, 0);
        }
    }

    /**
     * Showing the current widget again does nothing. Showing a widget from mode 3 drops to menu
     * mode, while null leaves the mode as it is with no widget.
     */
    public void setCurrent(ListMenu current)
    {
        if (currentWidget == current)
        {
            return;
        }

        ListMenu old = currentWidget;
        // currentWidget is null while the hide and show hooks run, and it is set only after
        // onWidgetShown.
        currentWidget = null;

        if (old != null)
        {
            onWidgetHidden(old);
        }

        if (current != null)
        {
            onWidgetShown(current);
            currentWidget = current;
            
            if (GameMain.mode == 3)
            {
                GameMain.mode = 2;
            }
            
            currentWidget.updateLabels();
        }
    }

    public void onWidgetHidden(ListMenu old)
    {
    }

    public void onWidgetShown(ListMenu current)
    {
    }

    /**
     * Centered at y 90 and 50 pixels narrower than the screen. The height comes from
     * RandomUtil.computeOffset(90, 40) and is fixed at once, so paintWidget will not redo the
     * layout.
     */
    public static ListMenu createHeader()
    {
        int height = 40;
        int y = 90;
        height = RandomUtil.computeOffset(y, height);
        ListMenu widget = new ListMenu(screenWidth - 50, height);
        widget.originX = screenWidth / 2;
        widget.originY = y;
        widget.fixedHeight = widget.height;
        widget.anchor = 0x11;
        widget.style = 0x20;
        widget.listener = instance;
        return widget;
    }

    /**
     * Entry of type 0 with text index, flags 0x3, spacing 2 and the item names to choose from.
     */
    public static AnimOp createChoice(int textIndex, String[] items)
    {
        AnimOp entry = new AnimOp(0, textIndex);
        entry.flagsByte = 0x3;
        entry.spacing = 2;
        entry.names = items;
        return entry;
    }

    /**
     * Entry of type 1 whose alignment field carries the font argument.
     */
    public static AnimOp createChoiceWithValue(int textIndex, byte font,
            String[] items)
    {
        AnimOp entry = new AnimOp(1, textIndex);
        entry.alignment = font;
        entry.names = items;
        return entry;
    }

    public static AnimOp createLabel(String str)
    {
        AnimOp menu = new AnimOp(0, str);
        menu.flagsByte = 0x3;
        menu.spacing = 2;
        return menu;
    }

    /**
     * Type 3 entry whose payload is the widget it leads to.
     */
    public static AnimOp createWidgetItem(int textIndex, ListMenu widget)
    {
        AnimOp menu = new AnimOp(3, textIndex);
        menu.payload = widget;
        return menu;
    }

    /**
     * Saves the sound level, then mutes through setSetting(1, 0), which stops sound. Both the fire
     * item (text 14, level 1) and the exit item lead to target, and the form is centered
     * vertically.
     */
    public ListMenu createPlayForm(ListMenu target)
    {
        savedSoundLevel = getSetting(1);

        setSetting(1, 0);

        AnimOp fire = createWidgetItem(14, target);
        fire.level = 0x1;

        ListMenu widget =
            createNavigationForm(fire, target, GameMain.strings[0][27]);

        widget.style |= 0x1000;

        widget.originY = screenHeight / 2;

        return widget;
    }

    /**
     * A full-height form centered horizontally at y 80 with the title as text; layout runs after
     * both commands are set, and the form reports to this object.
     */
    public ListMenu createForm(String title, AnimOp fire, AnimOp exit)
    {
        int height = GameMain.screenHeight;
        ListMenu widget = new ListMenu(screenWidth - 50, height);
        widget.style |= 0x10;
        widget.originX = screenWidth >> 1;
        widget.originY = 80;
        widget.anchor = 17;
        widget.addText(title);
        widget.leftCommand = fire;
        widget.rightCommand = exit;
        widget.resetLayout();
        widget.listener = this;
        return widget;
    }

    /**
     * Adds an exit item (text 17) only when a target widget is given.
     */
    public ListMenu createNavigationForm(AnimOp fire, ListMenu exit,
            String title)
    {
        AnimOp entry = null;
        if (exit != null)
        {
            entry = createWidgetItem(17, exit);
        }
        return createForm(title, fire, entry);
    }

    /**
     * The exit item uses text 10; the form is moved to y 5 and laid out again, since createForm
     * already laid it out at y 80.
     */
    public ListMenu createSubmenuForm(AnimOp fire, ListMenu target,
            String title)
    {
        AnimOp entry = null;
        if (target != null)
        {
            entry = createWidgetItem(10, target);
        }

        ListMenu widget = createForm(title, fire, entry);
        widget.originY = 5;
        widget.resetLayout();
        return widget;
    }

    /**
     * Bar at x 20, y 70 and 40 pixels narrower than the screen; its height comes from
     * RandomUtil.computeOffset(70, 50).
     */
    public ListMenu createSmallBar()
    {
        int height = 50;
        int y = 70;
        height = RandomUtil.computeOffset(y, height);
        ListMenu widget = new ListMenu(screenWidth - 40, height);
        widget.style = 0x108;
        widget.anchor = 20;
        widget.originX = 20;
        widget.originY = y;
        return widget;
    }

    public abstract ListMenu createTitleBar();

    public abstract ListMenu createSoftKeys();

    /**
     * Builds one item per usable language, showing its /lp__ image or the plain code when the
     * image is missing. Each item's level holds the language index, and /lpok becomes a type 4
     * left command.
     */
    public ListMenu createLanguageForm()
    {
        Debug.log(128, "LangForm1");
        int height = 40;
        int y = 90;
        height = RandomUtil.computeOffset(y, height);

        Debug.log(128, "LangForm2");

        ListMenu widget = new ListMenu(GameMain.screenWidth - 50, height);
        widget.style |= 0x820;
        widget.anchor = 20;
        widget.originX = (GameMain.screenWidth) / 8;
        widget.originY = y;

        int itemHeight = 0;
        for (int i = 0; i < langCount; i++)
        {
            AnimOp menu = null;
            Debug.log(128, "LangForm img: " + "/lp__".concat(langCodes[i]));
            ImageWrapper image = Platform.loadImage(0, "/lp__".concat(langCodes[i]));

            Debug.log(128,
                            "LangForm img: " + ((image != null) ? "OK" : "ERR!"));

            Platform.logFlag(image != null, "GMain.createLangForm");
            if (image != null)
            {
                itemHeight = Math.max(itemHeight, image.getHeight());
                menu = widget.addItem(new AnimOp(0, image));
            }
            else
            {
                menu = widget.addItem(new AnimOp(0, langCodes[i]));
            }
            menu.level = (byte) i;
        }

        Debug.log(128, "LangForm lpok");
        ImageWrapper image = Platform.loadImage(0, "/lpok");
        AnimOp menu = new AnimOp(4, image);
        Debug.log(128,
                        "LangForm lpok: " + ((image != null) ? "OK" : "ERR"));

        widget.leftCommand = menu;
        widget.listener = this;
        widget.resetLayout();

        return widget;
    }

    /**
     * A negative fixedHeight means layout is pending, so it is fixed from the current height
     * first. Painting is clipped to the screen, and the origin is reset afterwards.
     */
    public void paintWidget(ListMenu widget)
    {
        if (widget.fixedHeight < 0)
        {
            resetWidget(widget);
        }

        onPaintWidget(widget);

        Painter g = Platform.getRenderer();
        g.setClip(0, 0, screenWidth, screenHeight);
        widget.paint(g);
        g.translate(-g.getOriginX(), -g.getOriginY());
    }

    public void resetWidget(ListMenu widget)
    {
        widget.fixedHeight = widget.height;
        widget.resetLayout();
    }

    public void onPaintWidget(ListMenu menu)
    {
    }

    public void layoutWidget(ListMenu target, boolean moreBelow, boolean moreAbove,
            boolean hasPreviousChoice, boolean hasNextChoice)
    {
    }

    /**
     * A missing record reaches onRecordLoaded as a null stream, so overrides must handle both
     * cases.
     */
    public void loadRecord(int name)
    {
        DataStream stream;
        byte[] data = Platform.readRecord(name);

        if (data != null)
        {
            stream = new DataStream();
            stream.reset(data, 0, data.length);
        }
        else
        {
            stream = null;
        }

        onRecordLoaded(name, stream);
    }

    /**
     * Uses a fixed 1024-byte buffer, and only bytes up to the stream position are written, so each
     * record must fit in 1024 bytes.
     */
    public void saveRecord(int name)
    {
        DataStream out = new DataStream();
        byte[] data = new byte[1024];
        out.reset(data, 0, data.length);
        onRecordSaved(name, out);
        Platform.writeRecord(name, data, out.getPosition());
    }

    public void onRecordLoaded(int id, DataStream in)
    {
    }

    public void onRecordSaved(int id, DataStream out)
    {
    }

    /**
     * Opens /l18n__ plus the selected code, or plain /l18n when no language list exists, then
     * refreshes the visible widget's labels.
     */
    public void reloadText()
    {
        String locale = "/l18n";
        if (langCodes != null)
        {
            locale = "/l18n__".concat(langCodes[langIndex]);
        }

        DataReader in = Platform.openResource(locale);
        loadGameData(in);
        in.close();

        ListMenu w = currentWidget;
        if (w != null)
        {
            w.updateLabels();
        }
    }

    /**
     * Skips a leading short and reads an unsigned image count. The arrays are sized once from the
     * first count and cleared on each reload, so later bundles must not report more. A short after
     * the layers is skipped, the rest goes to the subclass, and the title bar and soft keys are
     * rebuilt with the new text.
     */
    public void loadGameData(DataReader in)
    {
        in.readShort();

        int spriteCount = in.readUnsignedShort();

        if (GameMain.sprites == null)
        {
            GameMain.sprites = new ImageWrapper[spriteCount];
            GameMain.spriteFlags = new byte[spriteCount];
        }

        for (int i = 0; i < spriteCount; i++)
        {
            GameMain.sprites[i] = null;
            GameMain.spriteFlags[i] = 0;
        }

        RandomUtil.readLayers(in, GameMain.sprites, GameMain.spriteFlags, spriteCount);

        in.readShort();

        onGameDataLoaded(in);
        titleBar = createTitleBar();
        softKeys = createSoftKeys();
    }

    public void onGameDataLoaded(DataReader in)
    {
    }

    /**
     * The first call keeps the new array. Later calls copy into the old one in place so existing
     * references see the new text, and both lengths are expected to match.
     */
    public static String[] readMessages(String[] old, DataReader in)
    {
        String[] m = RandomUtil.readStringArray(in);
        if (old == null)
        {
            old = m;
        }
        else
        {
            Platform.logFlag(old.length == m.length, "illegal messages: old="
                                                   + old.length + " new="
                                                   + m.length);

            for (int i = 0; i < m.length; ++i)
            {
                old[i] = m[i];
            }
        }

        return old;
    }

    public void onAnimationEnd(Sprite sprite, int sequence, int data)
    {

    }

    /**
     * Widgets without choiceLabels get every key. With choiceLabels, keys 20 and 7 step forward
     * and 19 and 5 step back through the labels under the two arrow flags, and other keys go to
     * handleKey.
     */
    public void dispatchKey(ListMenu widget, int key)
    {
        if (widget == null)
        {
            return;
        }
        else if (widget.choiceLabels != null)
        {
            if (!(key == 20 || key == 19 || key == 5 || key == 7))
            {
                widget.handleKey(key);
            }
            else
            {
                if (key == 20 || key == 7)
                {
                    // arrowsOnBothEnds allows a step forward and arrowsVisible a step back. With 3
                    // items at choiceIndex 1, a forward key reaches 2 and clears arrowsOnBothEnds.
                    if (widget.arrowsOnBothEnds)
                    {
                        widget.arrowsVisible = true;
                        widget.choiceIndex++;
                        if (widget.choiceIndex == (widget.choiceLabels.length - 1))
                        {
                            widget.arrowsOnBothEnds = false;
                        }
                        else
                        {
                            widget.arrowsOnBothEnds = true;
                        }
                    }
                }
                else if (widget.arrowsVisible)
                {
                    widget.arrowsOnBothEnds = true;
                    widget.choiceIndex--;
                    if (widget.choiceIndex == 0)
                    {
                        widget.arrowsVisible = false;
                    }
                    else
                    {
                        widget.arrowsVisible = true;
                    }
                }

                // The label always shows the item at choiceIndex.
                widget.leftLabel = widget.choiceLabels[widget.choiceIndex];
                widget.resetLayout();
            }
        }
        else
        {
            widget.handleKey(key);
        }
    }

    /**
     * The flush makes the switch to loading frames visible at once.
     */
    public static void enterLoadingMode()
    {
        mode = 4;
        Platform.flushGraphics();
    }

    public void onLoadingFrame()
    {

    }

    /**
     * Default accepts every code; overrides receive completed code entries when no scene exists.
     */
    public boolean canHandleKey(int keyCode)
    {
        return true;
    }

    public ListMenu createStartWidget()
    {
        return createPlayForm(mainMenu);
    }





    public abstract ListMenu createMainMenu();

    public abstract void bindItem(AnimOp command, ListMenu widget);

    public void onItemSelected(ListMenu widget, AnimOp item, int anchor)
    {
    }

    public abstract void bindForm(ListMenu widget, AnimOp previous, AnimOp focused);

    /**
     * Passes the text to the platform request call, then returns to the main menu.
     */
    public void showMessage(String text)
    {
        Platform.platformRequest(text);
        setCurrent(mainMenu);
    }
    
    

    
    /**
     * Values without the "jad:" prefix pass through. Otherwise the rest is split at the last '|';
     * with no bar or only blanks after it, the part before is looked up as an app property and
     * returned.
     */
    private static String resolveUrl(String baseUrl)
    {
        
        if (!baseUrl.startsWith("jad:"))
            return baseUrl;
        
        String from;
        String args;
     
        {
            from = baseUrl.substring("jad:".length());
        
            

            int nextSep = from.lastIndexOf('|');
            if (nextSep == -1 || from.substring(nextSep + 1).trim().length() == 0)
            {
                return Platform.getAppProperty(nextSep == -1 ? from : from.substring(0, nextSep));
            }
            else
            {
                // With a suffix, the property value is URL-encoded and appended to the suffix
                // after "&url=". A missing property gives null, and a result over 128 chars falls
                // back to the bare property value; "jad:Key|p?x=1" with property "a b" gives
                // "p?x=1&url=a+b".
                String to = from.substring(nextSep + 1);
                from = from.substring(0, nextSep);
            
                {
                    String appUrl = Platform.getAppProperty(from);

                    if (appUrl == null)
                    {
                        return null;
                    }
                    else
                    {
                        args = to + "&url=" + urlEncode(appUrl);
                        if (args.length() > 128)
                        {
                            return appUrl;
                        }
                        else
                        {
                            return args;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Keeps ASCII letters, digits, '-', '_' and '.', turns spaces into '+', and writes every other
     * char as '%' followed by its base-16 form from RandomUtil.toRadixString.
     */
    private static String urlEncode(String str)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); ++i)
        {
            char ch = str.charAt(i);
            if (ch == ' ')
            {
                sb.append("+");
            }
            else if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
            {
                sb.append(ch);
            }
            else if (ch == '-' || ch == '_' || ch == '.')
            {
                sb.append(ch);
            }
            else
            {
                sb.append("%");
                sb.append(RandomUtil.toRadixString(ch, 16));
            }           
        }

        return sb.toString();
    }
    
    
    
    /**
     * A height of exactly 240 counts as the unsupported orientation: the message is wrapped to
     * width w, state and mode are saved, and both become 5. A repeat call while in 5 keeps the
     * first save, and any other height while in 5 restores them and stores the new size.
     */
    public void onSizeChange(int w, int h)
    {
        if (h == 240) // wrong orientation
        {
            if (mode == 5)
            {
                return;
            }

            String errMsg = "Orientation not supported";
            if (strings != null)
            {
                if (strings[0] != null)
                {
                    if (strings[0][54] != null)
                    {
                        errMsg = strings[0][54];
                    }
                }
            }

            errorLines = TextRenderer.wrapText(2, errMsg, w);

            savedState = state;
            savedMode = mode;

            state = 5;
            mode = 5;
        }
        else // correct orientation
        {
            if (mode == 5)
            {
                state = savedState;
                mode = savedMode;
                screenWidth = w;
                screenHeight = h;
            }
        }
    }
    
    /**
     * Fills the screen black and draws the wrapped lines in white in font 2, centered as a block.
     * With h 240, a line height of 20 and two lines, y starts at (240 - 40) / 2 = 100.
     */
    private void paintError()
    {
        int w = Platform.getScreenWidth();
        int h = Platform.getScreenHeight();

        Painter g = Platform.getRenderer();

        g.setColor(0);
        g.setClip(0, 0, w, h);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);

        int lineHeight = Platform.fontHeight(2);
        int x = w / 2;
        int y = (h - lineHeight * errorLines.length) / 2;

        for (int i = 0; i < errorLines.length; ++i)
        {
            g.drawString(2, errorLines[i], x, y, 17);
            y += lineHeight;
        }
    }
    
    
    
}
