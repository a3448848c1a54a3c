/*
 * Stand-in for the operator's community SDK client (its server can't be had here). One client is
 * one player; the server is kept in memory, shared by every client in the process: the names the
 * players take and the scores they send. Each request answers on its own thread through the
 * GameMain callbacks. A purchase answers unpaid; only a test sets paid.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class CommunityClient {
  /** After startSync: the top five scores, their players' names, and this player's rank (0 = none). */
  public static int[] communityIds;
  public static String[] communityNames;
  public static int communityCount;
  /** Non-zero once the lists above are loaded. */
  public static int ready;
  /** Only a test sets this; purchases then answer paid. */
  public static boolean paid;

  private static final String SERVER = "http://localhost/community/";
  private static final int FETCH = 0, REQUEST = 1, SYNC = 2, ITEM = 3, CHECK = 4, SCORE = 5;
  private static final int NOT_REGISTERED = -40, NAME_TAKEN = -1000, NAME_INVALID = -1002;

  // The server: one row per player name, with the last score sent under it (null until one is).
  private static final Vector names = new Vector();
  private static final Vector scores = new Vector();
  private static String language = "EN";

  /** The name this player holds on the server, null until one is taken. */
  private String name;

  public CommunityClient(MIDlet midlet) {
  }

  public static void setLanguage(MIDlet midlet, String code) {
    language = code;
  }

  public void fetchData(GameMain listener) {
    answer(FETCH, null, 0, listener);
  }

  /** This player takes the name, registering or renaming; code (the numeric field, or null) is not checked. */
  public void startRequest(String player, String code, GameMain listener) {
    answer(REQUEST, player, 0, listener);
  }

  public void startSync(GameMain listener) {
    answer(SYNC, null, 0, listener);
  }

  public void startItem(int count, GameMain listener) {
    answer(ITEM, null, count, listener);
  }

  public void startCheck(GameMain listener) {
    answer(CHECK, null, 0, listener);
  }

  public void startScore(int score, GameMain listener) {
    answer(SCORE, null, score, listener);
  }

  private void answer(final int op, final String text, final int value, final GameMain listener) {
    new Thread() {
      public void run() {
        listener.setSoundChannel(op == REQUEST || op == ITEM || op == SCORE ? 2 : 3);
        try {
          Thread.sleep(100); // the round trip; the caller marks the request pending meanwhile
        } catch (InterruptedException e) {
        }
        synchronized (names) {
          serve(op, text, value, listener);
        }
      }
    }.start();
  }

  private void serve(int op, String text, int value, GameMain listener) {
    int row = name == null ? -1 : names.indexOf(name);
    switch (op) {
      case FETCH:
        if (name != null) {
          listener.onLoginData(name);
        } else {
          listener.onErrorCode(NOT_REGISTERED);
        }
        break;
      case REQUEST:
        if (text == null || text.trim().length() == 0) {
          listener.mapErrorCode(NAME_INVALID);
        } else if (names.indexOf(text) != -1 && !text.equals(name)) {
          listener.mapErrorCode(NAME_TAKEN);
        } else {
          if (row == -1) {
            names.addElement(text);
            scores.addElement(null);
          } else {
            names.setElementAt(text, row);
          }
          name = text;
          listener.markSyncError();
        }
        break;
      case SYNC:
        loadRanking();
        listener.updateLoginState();
        break;
      case ITEM:
        if (paid) {
          listener.markSyncDone();
        } else {
          listener.markCheckDone();
        }
        break;
      case CHECK:
        Vector list = new Vector();
        for (int i = 0; i < names.size(); i++) {
          list.addElement(names.elementAt(i));
        }
        listener.onCatalogReady(list);
        break;
      case SCORE:
        if (row == -1) {
          listener.markItemDone();
        } else {
          scores.setElementAt(new Integer(value), row);
          listener.onCommunityResponse(value, SERVER + "scores?name=" + name + "&score=" + value + "&lang=" + language);
        }
        break;
    }
  }

  /** Sorts the players with a score, best first, into the leaderboard statics. */
  private void loadRanking() {
    int[] best = new int[names.size()];
    String[] who = new String[names.size()];
    int n = 0;
    for (int i = 0; i < names.size(); i++) {
      Integer score = (Integer) scores.elementAt(i);
      if (score == null) {
        continue;
      }
      int j = n++;
      for (; j > 0 && best[j - 1] < score.intValue(); j--) {
        best[j] = best[j - 1];
        who[j] = who[j - 1];
      }
      best[j] = score.intValue();
      who[j] = (String) names.elementAt(i);
    }
    communityCount = 0;
    for (int i = 0; i < n; i++) {
      if (who[i].equals(name)) {
        communityCount = i + 1;
      }
    }
    int shown = Math.min(n, 5);
    communityIds = new int[shown];
    communityNames = new String[shown];
    System.arraycopy(best, 0, communityIds, 0, shown);
    System.arraycopy(who, 0, communityNames, 0, shown);
    ready = 1;
  }
}
