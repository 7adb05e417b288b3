/*
 * Constant display strings for the game's screens: credits, the help pages, confirmation prompts
 * and menu labels. Each string is one screen line, and an empty string is a blank spacer line.
 * Prompt arrays hold their question lines followed by their answer labels, so drawing code must
 * know how many trailing entries are answers.
 */
package com.Belbeto.audio;

public final class Texts
{
  public static final String[] creditsLines =
  { "Sudotrix", "", "Support :", "Support@pineconeworks.example", "", "Visit us at :",
      "www.pineconeworks.example", "", "All rights belong", "to Pinecone", "Works.", "",
      "Version : " };
  
  /**
   * The help covers the two placement rules (unique numbers per row, per column and per 3x3
   * square), the goal, the key bindings, the bomb and joker symbols, and both multiplayer modes.
   * Its text must agree with the game's real controls: Up or 2 toggles the bomb, Down or 8 speeds
   * up the drop, Left or 4 and Right or 6 move the number, and Action or 5 drops it at once.
   */
  public static final String[] helpLines =
  { "Sudotrix.", "", "Sudotrix is a puzzle game", "where you have to build",
      "your own Sudoku.", "Random numbers fall and", "you have to place them", "in the correct order.",
      "The rules are very simple.", "", "Rule number 1.", "The numbers 123456789",
      "can only appear once", "on every horizontal and", "vertical line.",
      "They can be placed random", "in a line for example:", "", "136724985 is Good",
      "724365198 is Good", "", "But you cannot place 2 of", "the same numbers on 1 line.", "",
      "Like this.", "", "122345678 is False", "(there are two 2's)", "563893412 is False",
      "(there are two 3's)", "", "This works the same", "for vertical lines.", "", "Rule number 2.",
      "The numbers 123456789", "can only appear once in", "every square of the board", "",
      "The board is divided in", "9 squares of 9 places.", "The numbers placed in a",
      "square should also be unique.", "", "For example.", "", "7 8 9", "4 5 6", "1 2 3", "is Good",
      "", "2 8 5", "1 6 9", "3 7 4", "is Good", "", "But again you cannot",
      "place 2 of the same numbers", "in 1 square.", "", "Like this.", "", "7 8 9", "4 5 2",
      "1 2 3", "is False (there are two 2's)", "", "2 3 5", "1 6 9", "3 7 4",
      "is False (there are two 3's)", "", "The goal of the game is", "to reach the desired score.",
      "The score increases with", "every level until you have", "to build a perfect Sudoku!", "",
      "The keys for the game.", "", "Up or 2", "Toggle bomb on/off", "", "Down or 8",
      "Increase drop speed.", "", "Left or 4", "Move number left", "", "Right or 6",
      "Move number right", "", "Action or 5", "Instant drop", "", "Symbols in the game.", "",
      "Bomb :", "Can destroy a wrong number.", "Can be toggled on and off", "by pressing up.",
      "You start with 5 bombs.", "Clearing a horizontal line", "gives you 1 extra bomb.", "",
      "Asterix :", "Works like a joker.", "Will change into a correct", "number if it can be dropped.",
      "If there is no correct", "number it can change to it", "will appear as a", "Question mark.", "",
      "Multiplayer", "This mode let's you", "play with up to 4 friends.", "There are 2 ways of playing.",
      "\"Turn over\" and \"Bluetooth\"", "", "\"Turn over\".", "Here you can play Sudotrix",
      "on 1 phone. Choose the", "number of player 2,3 or 4.", "Then type the names of",
      "the players that will", "join the game.", "", "The goal of the game", "is to make lines or",
      "squares following the", "Sudoku rules.", "All players play on the", "same board. So look out",
      "that you don't give lines", "or squares away.", "Every line or square is", "1 point. The player with",
      "most points at the end", "is the winner.", "", "\"Bluetooth\"", "Can only played by 2",
      "players and has the same", "rules as \"Turn over\".", "To create a Bluetooth game",
      "select \"Bluetooth \" on", "one phone and then", "\"Create Game\"", "Do the same at the other",
      "phone but use \"Join game\".", "Please check the following:", " - Is Bluetooth activated",
      "on both phones?", "", "- Make sure that your phone", "isn't connect to a PC",
      "or other devices (example:", "Nokia PC Suite).", "", "- If no connection is made",
      "turn both phones off", "and on and try again.", "", "- Don't try to connect",
      "with two phones to the same", "phone at the same time,", "some phones firmware",
      "can't handle this.", "", "- Connections between 2", "different manufactures",
      "( Nokia -> Motorola", "for example)", "are not recommended." };
  
  /**
   * Three question lines, then the "Yes" and "No" answers.
   */
  public static final String[] exitPrompt =
  { "Are you sure", "you want", "to exit?", "Yes", "No" };
  
  /**
   * One question line followed by the two answers.
   */
  public static final String[] yesNoPrompt =
  { "Are you sure?", "Yes", "No" };
  
  /**
   * Same layout as exitPrompt: three question lines, then two answers.
   */
  public static final String[] quitPrompt =
  { "Are you sure", "you want to", "quit to menu?", "Yes", "No" };
  /**
   * Four question lines before the two answers, one more than the other prompts.
   */
  public static final String[] savePrompt =
  { "Are you sure", "you want to", "save and quit", "to menu?", "Yes", "No" };
  
  public static final String[] leavePrompt =
  { "Are you sure", "you want", "to leave?", "Yes", "No" };
  
  public static final String[] stopPrompt =
  { "Are you sure", "you want", "to stop?", "Yes", "No" };
  
  public static final String[] endTurnPrompt =
  { "Are you sure", "you want to", "end turn?", "Yes", "No" };
  
  /**
   * Unlike the other prompts, all eight entries are text lines, and no answer labels are included.
   */
  public static final String[] soundPrompt =
  { "Do you want to", "activate the", "sound during", "the game?", "The sound can",
      "manually be turned", "On/Off in the", "options screen." };
  
  /**
   * Main menu labels in display order, seven entries.
   */
  public static final String[] menuItems =
  { "CONTINUE", "NEW GAME", "MULTIPLAYER", "PRACTICE", "OPTIONS", "HELP", "ABOUT" };
  
  /**
   * Four choices offered between levels.
   */
  public static final String[] levelMenuItems =
  { "Next level", "Resume", "Restart", "Save and quit" };
  
  /**
   * Three choices on the pause screen.
   */
  public static final String[] pauseMenuItems =
  { "Resume", "Leave game", "Quit to menu" };
}
