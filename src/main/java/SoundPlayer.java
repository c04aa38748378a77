import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays music and sound effects through MMAPI players.
 */
public final class SoundPlayer implements PlayerListener {

    /**
     * Indexed by the last byte of each sound's data and prefixed with "audio/"; an index outside
     * 0..8 makes player creation fail.
     */
    private final static String[] MIMETYPES = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

    private static int[] soundMap = null;
    public static boolean isSonyW910i = false;
    public static boolean isSonyZ750i = false;
    public static boolean soundFlag;
    /**
     * Indexed by setVolume's level 0..2; the values are VolumeControl levels on the 0..100 scale.
     */
    public static byte[] volumeLevels = {33, 66, 100};
    /**
     * -1 means no level chosen yet; players then start at the device's default volume.
     */
    private static int currentVolume = -1;
    /**
     * Sound slots: raw sound data until loaded, audio players afterwards.
     */
    public static Object[] players;
    /**
     * -1 means no music slot is playing; written from the playback thread, hence volatile.
     */
    public static volatile int currentMusicIndex = -1;
    public static int currentSfxIndex = -1;
    /**
     * Set before a playback thread starts and cleared on every exit path; while set, further
     * playSound calls are dropped, not queued.
     */
    public static volatile boolean soundBusy = false;
    /** Set while the app is hidden, so that the menu music waits for a key. */
    public static volatile boolean suspended = false;
    /**
     * Static fields initialise in textual order, so this must stay below volumeLevels or its
     * default would overwrite the device-specific levels chosen in the constructor.
     */
    private final static SoundPlayer INSTANCE = new SoundPlayer();

    public SoundPlayer() {
        try {
            String platform;
             
            // Without a platform property the default volume levels are kept.
            if((platform= System.getProperty("microedition.platform"))==null){
                return;
            }
            
            SoundPlayer.isSonyW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
            SoundPlayer.isSonyZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
            if (SoundPlayer.isSonyW910i || SoundPlayer.isSonyZ750i) {
                volumeLevels = new byte[]{55, 75, 99};
            }
            if (platform.toUpperCase().startsWith("NOKIA6288")) {
                volumeLevels = new byte[]{5, 55, 100};
            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Changes set sound level.
     * @param  level Can be 0 for minimum , 1 for medium and 2 for maximum
     * @see   javax.microedition.media.control.VolumeControl
     */
    public static final void setVolume(int level) {
        // A level outside 0..2 throws ArrayIndexOutOfBoundsException. Only the current music is
        // changed now; effects get the level at their next start.
        currentVolume = volumeLevels[level];
        applyVolume(currentMusicIndex, currentVolume);
    }

    /**
     * Changes volume level of player with the specified index.
     * @param  playerIndex Index of player.
     * @param level new volume level.
     */
    private static final void applyVolume(int playerIndex, int level) {
        // Only a started player is changed; others pick up currentVolume in startPlayer.
        if (playerIndex >= 0) {
            if (SoundPlayer.players[playerIndex] != null) {
                if (((Player) SoundPlayer.players[playerIndex]).getState() == Player.STARTED) {
                    VolumeControl control;
                    if ((control = (VolumeControl) ((Player) SoundPlayer.players[playerIndex]).getControl("VolumeControl")) != null) {
                        control.setLevel(level);
                    }
                }
            }
        }
    }

    /**
     * Stops specified player if it is running.
     * @param  playerIndex Index of player to be stopped.
     */
    private static final void stopPlayer(int playerIndex) {
        if (playerIndex >= 0) {
            if (SoundPlayer.players[playerIndex] != null) {
                if (((Player) SoundPlayer.players[playerIndex]).getState() == Player.STARTED) {
                    try {
                        ((Player) SoundPlayer.players[playerIndex]).stop();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * The id, not the slot index, decides looping: ids 0 and 1 loop forever (-1), all others play
     * once.
     */
    private static final void setLoopCount(Player player, int soundId) throws Exception {
        int loopCount;
        if (soundId <= 1) {
            loopCount = -1;
        } else {
            loopCount = 1;
        }

        player.setLoopCount(loopCount);
    }

    /**
     * Stops music and effects on the display's event thread.
     */
    public static final void stopAllAsync() {
        // Runs later on the event thread, serialised with other display callbacks.
        GMIDlet.display.callSerially(new Runnable() {
            public final void run() {
                stopPlayers();
            }
        });
    }

    private static final void stopPlayers() {
        stopPlayer(currentMusicIndex);
        stopPlayer(currentSfxIndex);
        // Clearing the indices turns later stopPlayer and applyVolume calls into no-ops.
        currentSfxIndex = -1;
        currentMusicIndex = -1;
    }

    /**
     * Plays the sound mapped to the given id on a separate thread.
     * Ids from 5 upwards are sound effects, lower ids are music.
     * @param soundId
     */
    public static final void playSound(final int soundId) {

        if (soundBusy) {
            return;
        }

        soundBusy = true;

        // Ids outside 0..127, unmapped ids and calls before readSounds are ignored; soundBusy must
        // be cleared on each early return or all later sounds are dropped.
        if ((SoundPlayer.soundMap == null) || (soundId < 0) || (soundId >= SoundPlayer.soundMap.length) || (SoundPlayer.soundMap[soundId] < 0)) {
            soundBusy = false;
            return;

        } else {
            // A stored flag value of 0 suppresses all playback.
            if (GameCanvas.readSaveFlag(3) == 0) {
                soundBusy = false;

                return;
            }

            (new Thread() {

                public final void run() {
                    Player player;
                    boolean isSfx = soundId >= 5;
                    int soundIndex = SoundPlayer.soundMap[soundId];
                    try {
                        // A slot still holding raw bytes is turned into a player on first use; if
                        // that fails the slot holds null.
                        if (SoundPlayer.players[soundIndex] instanceof byte[]) {
                            SoundPlayer.players[soundIndex] = loadSound(soundIndex);
                            if (SoundPlayer.players[soundIndex] == null) {
                                soundBusy = false;
                                return;
                            }
                        }

                        // A new effect is dropped while the previous effect is still playing;
                        // effects never cut each other off.
                        if (isSfx) {
                            if (currentSfxIndex >= 0) {
                                if (players[currentSfxIndex] != null) {
                                    if (((Player) SoundPlayer.players[currentSfxIndex]).getState() == Player.STARTED) {
                                        soundBusy = false;
                                        return;
                                    }
                                }
                            }
                        } else {
                            // Requesting music that is already playing does nothing, so it is not
                            // restarted.
                            if (((Player) SoundPlayer.players[soundIndex]).getState() == Player.STARTED) {
                                soundBusy = false;
                                return;
                            }

                            // Only one music track plays at a time.
                            stopPlayer(currentMusicIndex);
                        }

                        // MMAPI rejects setLoopCount on a started player, so this must come before
                        // start.
                        setLoopCount(player = (Player) players[soundIndex], soundId);

                        if (SoundPlayer.startPlayer(player)) {
                            if (isSfx) {
                                currentSfxIndex = soundIndex;
                            } else {
                                currentMusicIndex = soundIndex;
                            }
                        } else {
                            // The slot is cleared so the closed player is never reused; later
                            // requests for its ids do nothing.
                            player.removePlayerListener(SoundPlayer.INSTANCE);
                            players[soundIndex] = null;
                            if (isSfx) {
                                currentSfxIndex = -1;
                            } else {
                                currentMusicIndex = -1;
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Also reached after a caught exception, so the busy flag is always released.
                    soundBusy = false;
                }
            }).start();
        }
    }

    /**
     * Applies the current volume and starts the player; closes it if starting fails.
     * @param player
     * @return true if the player was started
     */
    private static boolean startPlayer(Player player) {
        if (player != null) {
            try {
                // Removing first keeps the listener from being registered twice, since
                // createPlayer already adds it.
                player.removePlayerListener(SoundPlayer.INSTANCE);
                player.addPlayerListener(SoundPlayer.INSTANCE);

                VolumeControl controlVolume;
                if (SoundPlayer.currentVolume >= 0) {
                    if ((controlVolume = (VolumeControl) player.getControl("VolumeControl")) != null) {
                        controlVolume.setLevel(SoundPlayer.currentVolume);
                    }
                }

                player.start();
                return true;
            } catch (Exception e) {
            }
        }

        // Reached when start threw; the player is closed so its resources are freed.
        if (player != null) {
            try {
                player.removePlayerListener(SoundPlayer.INSTANCE);
            } catch (Exception e) {
            }

            try {
                player.close();
            } catch (Exception e) {
            }
        }

        return false;

    }

    /**
     * Creates a player from the raw data stored in the given slot.
     * @param soundIndex slot index
     * @return the realized player, or null
     */
    private static final Player loadSound(int soundIndex) {

        return createPlayer((byte[]) players[soundIndex]);

    }

    /**
     * Creates and realizes a player; the last byte of the data selects the MIME type.
     * @param soundData
     * @return the realized player, or null
     */
    private static final Player createPlayer(byte soundData[]) {
        InputStream inputStream;
        Player player = null;

        // The last byte is the MIME index, not audio: 1001 bytes give 1000 bytes of audio.
        inputStream = new ByteArrayInputStream(soundData, 0, soundData.length - 1);

        // Returns a realized player with the listener attached, or null.
        try {
            (player = Manager.createPlayer(inputStream, "audio/" + MIMETYPES[soundData[soundData.length - 1]])).realize();

            player.addPlayerListener(SoundPlayer.INSTANCE);
        } catch (Exception e) {
            try {
                // player is still null if createPlayer itself threw; the resulting exception is
                // ignored.
                player.close();
            } catch (Exception exc) {
            }

            player = null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        return player;
    }

    /**
     * Reads the sound table and maps sound ids to sound slots.
     * @param in
     */
    public static final void readSounds(DataInputStream in) throws IOException {

        // The entry count fixes the number of slots; entry i fills slot i.
        short soundCount = in.readShort();

        SoundPlayer.players = new Object[soundCount];

        // Sound ids are single bytes, so 128 entries; -1 marks an unmapped id.
        SoundPlayer.soundMap = new int[128];
        for (int loopIndex = 0; loopIndex < SoundPlayer.soundMap.length; ++loopIndex) {
            SoundPlayer.soundMap[loopIndex] = -1;
        }

        // An unknown source type stops reading; the remaining slots stay null.
        outerloop:
        for (int loopIndex = 0; loopIndex < soundCount; ++loopIndex) {
            try {
                byte srcType = 0;
                Object data = null;

                /* srcType: 4 -> sound data followed by a MIME type index byte
                            5 -> generic descriptor */
                srcType = in.readByte();

                switch (srcType) {
                    case 0x04:
                        // The stored length excludes the trailing MIME byte: a length of 2000
                        // reads 2001 bytes.
                        data = new byte[in.readShort() + 1];
                        in.readFully((byte[]) data);
                        break;


                    case 0x05: //Generic
                        data = new short[]{in.readByte(), in.readShort(), in.readByte()};
                        break;

                    default:
                        break outerloop;

                }

                int n = in.readShort();
                // Only type 4 entries get a player here; type 5 entries leave their slot null
                // although their ids are still mapped.
                if (data instanceof byte[]) SoundPlayer.players[loopIndex] = createPlayer((byte[]) data);
                while (true) {

                    if (n-- > 0) {
                        byte soundID = in.readByte();
                        // If two entries list the same id, the later entry wins.
                        SoundPlayer.soundMap[soundID] = loopIndex;

                    } else {

                        break;
                    }
                }
                // A trailing short per entry is read and discarded to stay aligned.
                in.readShort();

            } catch (Exception e) {
                // a failed entry is left empty; reading goes on with the next one
            }
        }

    }

    /**
     * Keeps the volume on the affected Sony Ericsson models when it changes.
     * @param player
     * @param eventType
     * @param evt
     */
    public final void playerUpdate(final Player player, String eventType, Object evt) {
        // eventType is compared by value; only the Sony Ericsson W910i and Z750i models react.
        if ((SoundPlayer.isSonyW910i || SoundPlayer.isSonyZ750i) && eventType.equals(javax.microedition.media.PlayerListener.VOLUME_CHANGED)) {
            VolumeControl controlVolume;
            if ((controlVolume = (VolumeControl) player.getControl("VolumeControl")) != null) {
                // Setting the level fires another VOLUME_CHANGED event, so the equality check
                // prevents an endless loop. With currentVolume 75 the level is held at 76.
                if (controlVolume.getLevel() != (SoundPlayer.currentVolume + 1)) {
                    controlVolume.setLevel(SoundPlayer.currentVolume + 1);
                }
            }
        }
    }
}
