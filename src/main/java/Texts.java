/**
 * Labels of the license wrapper's screens.
 */
final class Texts {

	/**
	 * Labels are compile-time constants, so classes that use them copy the text in; a changed
	 * label shows only once those classes are compiled again.
	 */
	public static final String menuTitle = "Falling Heads";
	public static final String play = "Play";
	/**
	 * Used twice: as the start menu's row label and as the title of the form with the name and key
	 * fields.
	 */
	public static final String login = "Enter license key";
	public static final String help = "Help";
	public static final String community = "Community";
	public static final String exit = "Exit";
	public static final String name = "Name:";
	public static final String key = "License key:";
	public static final String ok = "Ok";
	public static final String back = "Back";
	/**
	 * Labels both the help form's Open command and the link's default item command.
	 */
	public static final String open = "Open";
	public static final String error = "Error";
	public static final String helpText = "Enter your name and license key to unlock the game.";
	public static final String helpLink = "More help online:";

}
