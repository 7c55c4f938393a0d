/**
 * Plays sounds through platform players loaded by loadSounds, with at most one player active,
 * tracked by currentPlayer. loadSounds must run first: it fills players from slot 1 and maps each
 * sound index in playerIndices to its player. playSound maps soundId plus baseOffset to a player,
 * stops a different active one, applies the volume and plays; setSoundLevel and stopSound act on
 * the active player.
 */
public class SoundManager
{
	private static final int[] playerTypes = { 0, 1 };
	public static final byte[] volumeLevels = { 33, 66, 100 }; // volume levels
	private static int volume = 100; // current volume
	public static boolean soundEnabled = true; // sound on
	public static int baseOffset;
	private static int[] playerIndices; // sound index -> player number
	private static Updatable[] players; // array of players
	private static int currentPlayer = -1;

	/**
	 * Level 0 mutes and stops playback; levels 1 to 3 pick 33, 66 or 100 from volumeLevels.
	 */
	public static void setSoundLevel(int level) {
		if (level == 0) {
			if (soundEnabled) {
				soundEnabled = false;
				stopSound();
			}
		}
		else {
			soundEnabled = true;
			volume = volumeLevels[level - 1];
			if (currentPlayer >= 0) {
				Updatable player;
				if ((player = players[currentPlayer]) != null) {
					player.setVolume(volume);
				}
			}
		}
	}

	public static void playSound(int soundId) {
		// soundEnabled is not checked here; playback is skipped only at volume 0 or when setting 1
		// is 0.
		if (volume == 0) {
			return;
		} else if (GameMain.getSetting(1) == 0)
			return;

		int index = soundId + baseOffset;
		index = playerIndices[index];
		Updatable player;
		if ((player = players[index]) == null) {
			return;
		}

		if (currentPlayer >= 0 && index != currentPlayer) {
			stopSound();
		}

		player.setVolume(volume);
		player.play();
		currentPlayer = index;
	}

	public static void stopSound() {
		if (currentPlayer >= 0) {
			Updatable player;
			if ((player = players[currentPlayer]) != null) {
				player.stop();
			}

			currentPlayer = -1;
		}
	}

	public static void loadSounds(DataReader reader) {
		playerIndices = new int[5];
		int playerCount = reader.readShort();
		players = new Updatable[playerCount + 1];

		for (int player = 1; player <= playerCount; ++player) {
			reader.readByte();
			short count = reader.readShort();
			byte[] data = new byte[count];
			reader.readFully(data);

			// Each player block holds a skipped byte, a length-prefixed data block, a player-type
			// byte, a list of sound indices and a trailing short.
			Updatable resource = Platform.newSoundPlayer(playerTypes[reader.readUnsignedByte()], data);
			players[player] = resource;
			count = reader.readShort();

			while (count-- > 0) {
				byte soundIndex = reader.readByte();
				playerIndices[soundIndex] = player;
				resource.setLoopCount(soundIndex > 4 ? 1 : -1);
			}

			reader.readShort();
		}
	}
}
