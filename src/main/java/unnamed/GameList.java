package unnamed;

// The games of the pack, in the order of the launcher's menu items.
interface GameList {
	String[] games = { "game.GMIDlet", "b.GMIDlet" };
}
