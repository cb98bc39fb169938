/*
 * Holds the shared state of a note-playing model: properties layered over a bundled defaults file,
 * registries of note players and sound programs, and a three-phase pipeline that turns a key
 * request into a note number and sends it to the single active player. Subclasses supply
 * createKeyHandler and must call init after construction, which builds the ScaleModel, the players
 * and the dispatcher. Player events come back through onEvent, which records the sounding note and
 * forwards the event to play listeners. Property changes, including those of the ScaleModel, are
 * announced through one PropertyChangeSupport.
 */
package jp.welvebex.szm.choion;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.sound.midi.MidiUnavailableException;

import jp.welvebex.szm.utils.ListenersList;
import jp.welvebex.szm.utils.RequestHandler;

public abstract class ChoiOn implements IPlayModel, INotePlayerContext, IPlayerListener {
    private static final String PROPERTY_PIANO_Z = "NOTEMAP.PIANO.Z_NUMBER";

    private static final String PROPERTY_PIANO_Q = "NOTEMAP.PIANO.Q_NUMBER";

    public static final String CHOION_NOTE_MAP_HOME_INDEX = "NOTEMAP.CHOION.BASELOCATION.INDEX";

    public static final String CHOION_NOTE_MAP_HOME_LINE = "NOTEMAP.CHOION.BASELOCATION.LINE";

    public static final String PROPERTY_HOME_NUMBER = "HOME_NOTE_NUMBER";

    public static final String PROPERTY_PROGRAM = "PROPERTY_PROGRAM";

    protected static final String KEY_KEYBOARD = "KEYBOARD";

    /**
     * A sound program for one General MIDI program number; activating it makes the MIDI player the
     * active player and selects the program on it.
     */
    protected class GMSound implements ISoundProgram {
        public int program;

        String accel;

        public GMSound(int program) {
            this.program = program;
        }

        public GMSound(int program, String accel) {
            this.program = program;
            this.accel = accel;
        }

        public String getProperty(String key) {
            // Only the piano instance created in initPlayers carries an accelerator, "P"; for
            // every other key this returns null.
            if ("ACC_CHAR".equals(key)) return accel;
            return null;
        }

        public void activate() {
            MidiNotePlayer midiPlayer = (MidiNotePlayer) activateNotePlayer(MidiNotePlayer.KEY);
            midiPlayer.setProgram(program);
        }

        public void deactivate() {
        }

        public Exception getExceptionState() {
            return null;
        }

        public String getID() {
            // IDs are one-based, so program 0 becomes "midi.gm.1".
            return new StringBuilder("midi.gm.").append(program + 1).toString();
        }

        public String getLabel() {
            return new StringBuilder(String.valueOf(program + 1)).append(". ").append(GMStrings.getGMName(program)).toString();
        }
    }

    protected INotePlayer activePlayer;

    private Properties defaultProps;

    protected Properties properties;

    /**
     * The note number currently sounding according to player events, or -1 when none is.
     */
    protected int note = -1;

    protected ScaleModel scaleModel;

    protected Map<String, INotePlayer> playerRegistry = new HashMap<String, INotePlayer>();

    private Hashtable<String, ISoundProgram> soundRegistry = new Hashtable<String, ISoundProgram>();

    /**
     * Resolvers by name, created on first lookup by getHandler.
     */
    private HashMap<String, RequestHandler<NoteOnRequest>> resolverRegistry = new HashMap<String, RequestHandler<NoteOnRequest>>();

    protected RequestHandler<NoteOnRequest> keyLocationResolver;

    protected RequestHandler<NoteOnRequest> noteNumberResolver;

    protected PropertyChangeSupport support;

    protected ListenersList<IPlayerListener> playlisteners;

    protected ISoundProgram activeSound;

    protected HashMap<String, ResourceSoundClipRegistry> soundClipRegistries = new HashMap<String, ResourceSoundClipRegistry>();

    protected ChoiOn() {
        this(null);
    }

    /**
     * Defaults are loaded before initProperties because initProperties copies from them.
     */
    protected ChoiOn(Map userProps) {
        support = new PropertyChangeSupport(this);
        defaultProps = createDefaultProperties();
        properties = initProperties(userProps);
    }

    /**
     * Order matters. The ScaleModel must exist before configureKeyEventDispatcher, whose "doremi"
     * resolver reads the home number and listens to the model. playlisteners must exist before the
     * players can deliver events to onEvent.
     */
    protected void init() {
        scaleModel = new ScaleModel();
        scaleModel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                ChoiOn.this.support.firePropertyChange(evt);

            }
        });
        playlisteners = new ListenersList<IPlayerListener>();
        initPlayers();
        NoteRequestDispatcher dispatcher = new NoteRequestDispatcher();
        configureKeyEventDispatcher(dispatcher);
        createKeyHandler(dispatcher);
    }

    protected Properties createDefaultProperties() {
        Properties def = new Properties();
        // A read failure leaves the defaults empty instead of failing construction.
        try (InputStream ins = ChoiOn.class.getResourceAsStream("choion.properties")) {
            def.load(ins);
        } catch (IOException e) {
        }
        return def;
    }

    public Properties getProperties() {
        return properties;
    }

    public Properties getDefaultProperties() {
        return defaultProps;
    }

    protected Properties initProperties(Map userProps) {
        // Defaults serve both as the fallback chain and as copied entries. User entries whose key
        // and value are both Strings then overwrite them, and other entries are ignored.
        Properties props = new Properties(defaultProps);
        for (Object o : defaultProps.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() instanceof String && e.getValue() instanceof String) {
                props.setProperty((String) e.getKey(), (String) e.getValue());
            }
        }
        if (userProps != null) {
            for (Object o : userProps.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (e.getKey() instanceof String && e.getValue() instanceof String) {
                    props.setProperty((String) e.getKey(), (String) e.getValue());
                }
            }
            return props;
        } else {
            return props;
        }
    }

    /**
     * Created players are cached per key. A null result is not stored, so a later call tries
     * creating the player again.
     */
    public INotePlayer getNotePlayer(String key) {
        INotePlayer p = playerRegistry.get(key);
        if (p == null) {
            p = createNotePlayer(key);
            if (p != null) playerRegistry.put(key, p);
        }
        return p;
    }

    protected INotePlayer createNotePlayer(String key) {
        // Only the MIDI player is known here, and an unavailable MIDI system yields null.
        if (MidiNotePlayer.KEY.equals(key)) {
            try {
                return new MidiNotePlayer();
            } catch (MidiUnavailableException e) {
                return null;
            }
        }
        return null;
    }

    protected void initPlayers() {
        MidiNotePlayer midiPlayer = (MidiNotePlayer) getNotePlayer(MidiNotePlayer.KEY);
        // Without a MIDI player no GM sounds are registered.
        if (midiPlayer != null) {
            GMSound piano = new GMSound(0, "P");
            registerSound(piano.getID(), piano);
            for (int m = 1; m < 128; m++) {
                GMSound s = new GMSound(m);
                registerSound(s.getID(), s);
            }

        }
    }

    public void registerSound(String id, ISoundProgram s) {
        soundRegistry.put(id, s);
    }

    public ISoundProgram getSound(String id) {
        return soundRegistry.get(id);
    }

    public INotePlayer activateNotePlayer(String key) {
        INotePlayer result = getNotePlayer(key);
        activateNotePlayer(result);
        return result;
    }

    public boolean activateNotePlayer(INotePlayer player) {
        // Activating the current player again does nothing. Otherwise the old player is stopped
        // and unsubscribed first.
        if (player == activePlayer) return true;
        if (activePlayer != null) {
            activePlayer.stop();
            activePlayer.removeEventListener(this);
        }
        activePlayer = player;
        if (player != null) {
            // Subscribing before start lets events fired during start reach onEvent.
            player.addEventListener(this);
            player.start();
        }
        // Returns false only if start itself changed the active player.
        if (player == activePlayer) {
            return true;
        } else {
            return false;
        }
    }

    protected void configureKeyEventDispatcher(NoteRequestDispatcher dispatcher) {
        // These handlers read the resolver fields at call time, so later setKeyLocationResolver or
        // setNoteNumberResolver calls take effect without rebuilding the dispatcher.
        dispatcher.addHandler(new RequestHandler<NoteOnRequest>() {
            public void handleRequest(NoteOnRequest req) {
                if (keyLocationResolver != null) {
                    keyLocationResolver.handleRequest(req);
                }
            }
        }, NoteRequestDispatcher.PHASE_KEY_TO_POSITION);

        setNoteNumberResolver("doremi");

        dispatcher.addHandler(new RequestHandler<NoteOnRequest>() {

            public void handleRequest(NoteOnRequest req) {
                if (noteNumberResolver != null) {
                    noteNumberResolver.handleRequest(req);
                }
            }
        }, NoteRequestDispatcher.PHASE_POSITION_TO_VALUE);
        dispatcher.addHandler(new RequestHandler<NoteOnRequest>() {
            public void handleRequest(NoteOnRequest req) {
                // -1 silences, 0 and above plays that note, and values below -1 are left with done
                // still false.
                if (req.midiNoteNumber >= -1) {
                    if (req.midiNoteNumber == -1)
                        ChoiOn.this.clear();
                    else
                        ChoiOn.this.noteOn(req.midiNoteNumber);
                    req.done = true;
                }

            }
        }, NoteRequestDispatcher.PHASE_SEND_TO_PLAYER);
    }

    protected RequestHandler<NoteOnRequest> createRequestResolver(String name) {
        if ("doremi".equals(name)) {
            // The doremi mapper starts from the current home number and home position, and follows
            // later changes through the two listeners below.
            final R7ChoiOnNoteMapper noteMapper = new R7ChoiOnNoteMapper();
            noteMapper.setHomeNumber(scaleModel.getHomeNumber());
            noteMapper.setHomePosition(getIntProperty(CHOION_NOTE_MAP_HOME_LINE),
                    getIntProperty(CHOION_NOTE_MAP_HOME_INDEX));
            scaleModel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName() == PROPERTY_HOME_NUMBER) {
                        noteMapper.setHomeNumber(scaleModel.getHomeNumber());
                    }

                }
            });
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (CHOION_NOTE_MAP_HOME_LINE.equals(evt.getPropertyName())
                            || CHOION_NOTE_MAP_HOME_INDEX.equals(evt.getPropertyName())) {
                        noteMapper.setHomePosition(getIntProperty(CHOION_NOTE_MAP_HOME_LINE),
                                getIntProperty(CHOION_NOTE_MAP_HOME_INDEX));
                    }
                }
            });
            return noteMapper;

        } else if ("piano".equals(name)) {
            // The piano mapper is seeded from the Q and Z number properties and is updated when
            // either changes through setProperty.
            final PianoMapper pm = new PianoMapper();
            pm.setQ(getIntProperty(PROPERTY_PIANO_Q));
            pm.setZ(getIntProperty(PROPERTY_PIANO_Z));
            addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    if (PROPERTY_PIANO_Q.equals(evt.getPropertyName())) {
                        pm.setQ(getIntProperty(PROPERTY_PIANO_Q));
                    } else if (PROPERTY_PIANO_Z.equals(evt.getPropertyName())) {
                        pm.setZ(getIntProperty(PROPERTY_PIANO_Z));
                    }
                }
            });
            return pm;
        } else {
            return null;
        }
    }

    public void setNoteNumberResolver(String name) {
        // An unknown name sets the resolver to null, so that phase then does nothing.
        noteNumberResolver = getHandler(name);
    }

    public void setKeyLocationResolver(String name) {
        RequestHandler<NoteOnRequest> res = getHandler(name);
        if (res != null) {
            setKeyLocationResolver(res);
        } else {
            // An unknown name falls back to the resolver named by the KEYBOARD default property.
            setKeyLocationResolver(getHandler(defaultProps.getProperty(KEY_KEYBOARD)));
        }
    }

    protected void setKeyLocationResolver(RequestHandler<NoteOnRequest> keyResolver) {
        keyLocationResolver = keyResolver;
    }

    public RequestHandler<NoteOnRequest> getHandler(String name) {
        RequestHandler<NoteOnRequest> h = resolverRegistry.get(name);
        // Null results are stored too, but because get then returns null again, creation is
        // retried on the next lookup.
        if (h == null) {
            h = createRequestResolver(name);
            resolverRegistry.put(name, h);
        }
        return h;
    }

    protected abstract void createKeyHandler(NoteRequestDispatcher dispatcher);

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * The home note number comes live from the ScaleModel. Other keys are parsed from the
     * properties, and a missing or non-numeric value falls back to the default: "abc" with default
     * "3" gives 3. If the default is also not a number, the exception propagates.
     */
    public int getIntProperty(String key) {
        if (PROPERTY_HOME_NUMBER.equals(key)) {
            return scaleModel.getHomeNumber();
        } else {
            try {
                return Integer.valueOf(getProperty(key));
            } catch (Exception e) {
                return Integer.valueOf(defaultProps.getProperty(key));
            }
        }
    }

    /**
     * PropertyChangeSupport skips the event when old and new are equal and non-null, so listeners
     * hear only real changes.
     */
    public void setProperty(String key, String value) {
        String old = properties.getProperty(key);
        properties.put(key, value);
        support.firePropertyChange(key, old, value);
    }

    public void setIntProperty(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    public void noteOn(int note) {
        if (activePlayer != null) activePlayer.noteOn(note);
    }

    public int getVoiceNote() {
        return note;
    }

    public boolean isKeyOn(int noteNumber) {
        if (noteNumber == note)
            return true;
        else
            return false;
    }

    public void addPlayerListner(IPlayerListener listener) {
        playlisteners.addListener(listener);
    }

    public void removePlayerListner(IPlayerListener listener) {
        playlisteners.removeListener(listener);
    }

    public void onEvent(PlayEvent e) {
        // Events from players that are no longer active are dropped, so a stopped player cannot
        // overwrite the voice note.
        if (e.sender != activePlayer) return;
        // A positive duration marks a started note; any event without one clears the voice note.
        if (e.duration > 0) {
            setVoiceNote(e.number);
        } else {
            setVoiceNote(-1);
        }
        for (Object o : playlisteners.getListeners()) {

            ((IPlayerListener) o).onEvent(e);
        }
    }

    protected void setVoiceNote(int i) {
        note = i;
    }

    public void clear() {
        if (activePlayer != null) {
            // The voice note is reset only when a player is active.
            activePlayer.clear();
            setVoiceNote(-1);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);

    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    public void setChoiOnNoteLayoutHome(int line, int index) {
        // Two separate events are fired, so listeners such as the doremi mapper first see the new
        // line paired with the old index.
        setProperty(CHOION_NOTE_MAP_HOME_LINE, String.valueOf(line));
        setProperty(CHOION_NOTE_MAP_HOME_INDEX, String.valueOf(index));
    }

    protected void activateSound(ISoundProgram sound) {
        ISoundProgram old = activeSound;
        // Selecting the same sound again returns early, with no property event.
        if (activeSound != null) {
            if (activeSound.equals(sound))
                return;
            else
                activeSound.deactivate();
        }
        activeSound = null;
        if (sound != null) {
            sound.activate();
            activeSound = sound;
            // A sound that reports an exception after activate stays selected but leaves no active
            // player.
            if (sound.getExceptionState() != null) {
                activateNotePlayer((INotePlayer) null);
            }
        }
        // Also fired when sound is null, so listeners see the program cleared.
        support.firePropertyChange(PROPERTY_PROGRAM, old, sound);
    }

    public void dispose() {
        // Only the active player is stopped, but every cached player is closed.
        if (activePlayer != null) {
            activePlayer.stop();
        }
        for (INotePlayer p : playerRegistry.values()) {
            if (p != null) p.close();
        }
    }

    public ResourceSoundClipRegistry getSoundClipRegistry(String id) {
        return soundClipRegistries.get(id);
    }

    public void putSoundClipRegistry(String id, ResourceSoundClipRegistry reg) {
        soundClipRegistries.put(id, reg);
    }

    public ScaleModel getScaleModel() {
        return scaleModel;
    }
}
