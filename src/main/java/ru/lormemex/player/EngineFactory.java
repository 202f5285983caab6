package ru.lormemex.player;

/**
 * Makes the player that a body's player_type names: "2" the Sony player, anything else the
 * standard one.
 */
public final class EngineFactory {
	private static EngineFactory instance = null;

	public static EngineFactory getInstance() {
		if (instance == null) {
			instance = new EngineFactory();
		}
		return instance;
	}

	/**
	 * Makes a new player on every call.
	 */
	public final VideoPlayer create(String playerType) {
		// Constant first, so a null type gets the standard player.
		if ("2".equals(playerType)) {
			return new SonyVideoPlayer();
		}
		return new VideoPlayer();
	}
}
