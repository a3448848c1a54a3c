/*
 * Loads a binary level list from a resource and keeps, for each stage, its definition and its
 * saved progress (status, rank, score). Entering a stage rebuilds terrain, texture and surrounding
 * objects only when they differ from the previous stage, then switches the game mode. loadLevels
 * must run before the other static methods, since the name tables, levels and actions all come
 * from it, and setServices must supply the renderers before enter is called. Actions referenced by
 * each level's slots either set bits in a shared vehicle unlock mask or open other levels. save
 * and load write and read that mask and each level's progress through one fixed-size buffer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/*************************************************************************/
/*                                レベル                                 */
/*************************************************************************/

/**
 * 各レベルデータ + 管理
 */
public final class Level {
	//
	public static final int[][] pairTable = { { 29, 222 }, { 28, 223 } };
	//
	private static String levelsDescPath = "/levels.desc";
	//
	private static String[] terrainNames; // 地形データファイル名
	private static String[] textureNames; // 地形テクスチャ名
	private static String[] objectNames; // 構造物名
	private static String[] trackNames; // ステージ種類用データ名
	/**
	 * Kept in file order; indexOf, action arguments and the save layout all rely on these
	 * positions.
	 */
	private static Level[] levels;
	/**
	 * -1 means terrain is generated from terrainSize and terrainSeed; any other value is masked
	 * with 0xFF and used as an index into terrainNames.
	 */
	public byte terrainIndex; // 地形 : ファイル番号
	public byte terrainSize; // 地形 : 生成時の種類
	public int terrainSeed; // 地形 : パラメータ
	public byte weatherId; // 環境 : 種類
	public byte textureId; // 環境 : テクスチャ番号
	/**
	 * -1 means objects are generated from objectParam; any other value indexes objectNames.
	 */
	public byte objectId; // 周囲 : 構造体
	public int objectParam; // 周囲 : パラメータ
	public byte trackId; // ステージ種類用データ番号
	public byte typeId; // ゲーム : 種類
	public byte laps; // ゲーム : パラメータ1
	public byte opponents; // ゲーム : パラメータ2
	public byte nodeCount; // ゲーム : パラメータ3
	public short nameId; // メッセージID : ステージ名
	public short titleId; // メッセージID : 題名
	public int[] thresholds; // スコア閾値
	/**
	 * Each entry indexes the static actions table, and -1 marks an empty slot; describeSlots and
	 * getDescription treat an empty slot 0 as a level with no actions.
	 */
	public byte[] actionSlots; // 達成時アクション
	/**
	 * Copy of the status read from the file, which resetAll restores.
	 */
	public byte initialState; // リセット時の状態
	public byte spare1; // (予備)
	public byte spare2; // (予備)
	public short timeLimit; // 制限時間
	public byte spare3; // (予備)
	public byte[] extraData; // 追加データ
	public byte finalFlag; // (終端ID)
	/**
	 * Each row holds two bytes: a kind (0 unlocks a vehicle, 1 opens a level) and its argument.
	 */
	private static byte[][] actions; // 達成時アクション
	// セーブ
	public byte status; // 状況
	/**
	 * -1 means no result yet; updateRank keeps the smaller value, so lower is better.
	 */
	public byte rank; // 現在成績
	public int score; // 現在点数
	/**
	 * Starts with only bit 4 set, so vehicle 4 is unlocked by default.
	 */
	private static int unlockMask = 0x10; // 解禁済み乗り物のビットマスク
	//
	private static byte[] saveBuffer;
	//
	private static TerrainGenerator generator; // 地形レンダラ
	private static EffectPool effects; // 背景状態
	public static TerrainRenderer view; // 地形表示パーツ
	private static StageScene scene; // 地形構造物レンダラ
	//
	public static GameMode currentType; // 現在のステージ種類
	/**
	 * Cleared by getLevel, so the next enter call rebuilds the stage.
	 */
	private boolean loaded = false; // 読み込まれたか

	/**
	 * 3D機能初期化
	 */
	public static void setServices(TerrainGenerator r, TerrainRenderer v, StageScene s,
			EffectPool l) {
		Level.generator = r;
		Level.view = v;
		Level.scene = s;
		Level.effects = l;
	}

	/**
	 * 文字列配列読み込み
	 */
	private static String[] readStrings(DataInputStream in) {
		try {
			// The count is an unsigned byte (0 to 255); any read failure makes the whole table
			// null rather than partly filled.
			String[] strArray = new String[in.readByte() & 0xFF];

			for (int i = 0; i < strArray.length; i++) {
				strArray[i] = in.readUTF();
			}
			return strArray;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * レベルリスト読み込み
	 */
	public static void loadLevels() {
		// The file holds four string tables, then an int level count and the level records, then
		// an int action count and two-byte action rows; read errors are swallowed, which leaves
		// the arrays partly filled.
		InputStream inputStream = GameMain.openResource(levelsDescPath);
		DataInputStream in = new DataInputStream(inputStream);

		// 各種ファイル名配列
		terrainNames = readStrings(in);
		textureNames = readStrings(in);
		objectNames = readStrings(in);
		trackNames = readStrings(in);

		try {
			// 各ステージデータ
			levels = new Level[in.readInt()];

			for (int i = 0; i < levels.length; i++) {
				levels[i] = new Level();
				levels[i].readLevel(in);
			}
			// 達成時アクション
			actions = new byte[in.readInt()][];

			for (int i = 0; i < actions.length; i++) {
				actions[i] = new byte[2];

				for (int j = 0; j < 2; j++) {
					actions[i][j] = in.readByte();
				}
			}

		} catch (Exception e) {
		} finally {
			try {
				in.close();
				inputStream.close();

			} catch (Exception e) {
			}
		}
	}

	public Level() {
		this.thresholds = new int[3];
		this.actionSlots = new byte[4];
		this.status = 0;
		this.rank = -1;
		this.score = -1;
	}

	/**
	 * レベル 1つ読み込み
	 */
	private void readLevel(DataInputStream in) {
		// Reads a fixed 49-byte record in this order; if the stream ends early, the remaining
		// fields keep their constructor defaults.
		try {
			// 地形
			this.terrainIndex = in.readByte();
			this.terrainSize = in.readByte();
			this.terrainSeed = in.readInt();
			// 環境
			this.weatherId = in.readByte();
			this.textureId = in.readByte();
			// 周囲
			this.objectId = in.readByte();
			this.objectParam = in.readInt();
			// ステージ種類用データ
			this.trackId = in.readByte();
			// ゲーム
			this.typeId = in.readByte();
			this.laps = in.readByte();
			this.opponents = in.readByte();
			this.nodeCount = in.readByte();
			// その他
			this.nameId = in.readShort();
			this.titleId = in.readShort();
			// スコア閾値
			for (int i = 0; i < 3; i++) {
				this.thresholds[i] = in.readInt();
			}
			// 達成時アクション
			for (int i = 0; i < 4; i++) {
				this.actionSlots[i] = in.readByte();
			}
			// 状況
			this.status = in.readByte();
			// Saved before any save data overwrites status.
			this.initialState = this.status;
			// 予備
			this.spare1 = in.readByte();
			this.spare2 = in.readByte();
			// 制限時間
			this.timeLimit = in.readShort();
			// 予備
			this.spare3 = in.readByte();
			// 追加データ
			this.extraData = new byte[4];

			for (int i = 0; i < 4; i++) {
				this.extraData[i] = in.readByte();
			}
			// 終端ID
			this.finalFlag = in.readByte();

		} catch (Exception e) {
		}
	}

	/**
	 * ステージ入場処理
	 */
	public final void enter(Level prev) {
		if (!this.loaded) {
			// 地形種類を変えるか検査
			boolean terrainChange = prev == null || this.terrainIndex != prev.terrainIndex
					|| this.terrainIndex == -1 && this.terrainSeed != prev.terrainSeed;
			// 地形構造を変えるか検査 (地形が変わる場合も作り直す)
			boolean structural = prev == null || this.objectId != prev.objectId
					|| this.objectId == -1 && this.objectParam != prev.objectParam
					|| terrainChange;

			// 地形構成物をアンロード
			if (scene != null && structural) {
				// Objects are cleared before the old mode is cleaned up and before new terrain is
				// loaded, because the objects are rebuilt on top of the new view.
				scene.clear();
			}

			// 古いプレイタイプ後始末
			if (currentType != null) {
				currentType.cleanup();
			}

			// 休止(100ミリ秒)
			GameMain.sleep(100L);

			// 新しい地形読み込み
			if (terrainChange) {
				if (this.terrainIndex != -1) {
					// 地形データ読み込み
					generator.loadHeightmap(terrainNames[this.terrainIndex & 0xFF]);

				} else {
					// 地形を生成
					generator.setSize(this.terrainSize & 0xFF, this.terrainSeed);
					generator.addHills(this.terrainSize & 0xFF, 1.0F, 16.0F);
				}
			}

			// 新しい地形質感読み込み
			if (prev == null || this.textureId != prev.textureId) {
				if (this.textureId != -1) {
					generator.loadTexture(textureNames[this.textureId & 0xFF]);

				} else {

					// テクスチャ生成
					generator.generateTexture();
				}
			}
			// Runs on every entry, even when neither terrain nor texture changed.
			generator.markFlatCells();

			// ステージ環境に渡す
			view.setTerrain(generator.size, generator.heights, generator.textures, generator.flags,
					terrainChange);

			// 天候設定
			view.setOrientation(this.weatherId & 0xFF);

			// 雰囲気効果設定
			effects.setMode(this.weatherId & 0xFF);

			// 地形構成物 読み込み
			if (structural) {
				if (this.objectId != -1) {
					// 地形の構成物を読み込む
					scene.load(objectNames[this.objectId & 0xFF], view);

				} else {
					// 地形の構成物を新たに作る
					scene.generate(view, this.objectParam);
				}
			}

			// プレイタイプ変更
			currentType = GameMode.select(this.typeId & 0xFF);
			// A track index of -1 passes null instead of indexing trackNames.
			currentType
					.loadLevel(this.trackId == -1 ? null : trackNames[this.trackId & 0xFF],
							this);
			// 読み込み済みとする
			this.loaded = true;
		}
	}

	/**
	 * 達成時アクション
	 */
	public final void runActions(boolean recovery) {
		// When recovery is true, no unlocks or openings are applied.
		if (recovery) {
			return;
		}

		for (int j = 0; j < 4; j++) {
			if (this.actionSlots[j] != -1) {
				byte[] arr;
				switch ((arr = actions[this.actionSlots[j]])[0]) {
				// 乗り物解禁
				case 0: {
					int i = arr[1];
					// For example, arr[1] = 2 sets bit 0x04 in the unlock mask.
					unlockMask |= 1 << i;
				}
					break;
				// コース解禁
				case 1: {
					int i = arr[1];
					// Status 1 marks the target level as opened.
					levels[i].status = 1;
				}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * レベルインデックス取得
	 */
	public static int indexOf(Level level) {
		for (int i = 0; i < levels.length; i++) {
			// Matches by reference, not by field values.
			if (levels[i] == level) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * コース
	 */
	public static Level getLevel(int index) {
		// Resets the loaded flag so the next enter reloads; whether terrain is rebuilt still
		// depends on how it compares with the previous level.
		levels[index].loaded = false;
		return levels[index];
	}

	/**
	 * 種類ごとの値取得 (種類4のみ30、他は0)
	 */
	public static int tierFor(int kind) {
		int index = 0;

		switch (kind) {
		// Only kind 4 maps to 30; every other kind gives 0.
		case 4:
			index = 30;
			break;
		default:
			break;
		}
		return index;
	}

	/**
	 * 成績更新
	 */
	public final void updateRank(int newRank) {
		// The first call always stores the value, even -1; after that only a smaller value that is
		// not -1 replaces it, e.g. rank 2 with new 1 becomes 1, while new -1 is ignored.
		if (this.rank == -1 || newRank != -1 && newRank < this.rank) {
			this.rank = (byte) newRank;
		}
	}

	/**
	 * 達成時アクション概要文字列 : 乗り物解禁 / コース解禁数
	 */
	public final String describeSlots(int[] keys) {
		// Returns null when slot 0 is empty, even if later slots are set; keys receives the
		// vehicle indices in slot order, so the caller's array needs room for up to four.
		if (this.actionSlots[0] != -1) {
			String desc = "";
			int count = 0;
			int n = 0;

			for (int i = 0; i < 4; i++) {
				if (this.actionSlots[i] != -1) {
					byte[] arr;
					switch ((arr = actions[this.actionSlots[i]])[0]) {
					// 乗り物解禁
					case 0: {
						int cat = arr[1];
						desc = desc + "\n"
								+ GameMain.strings[CarState.carIds[cat]];
						keys[count++] = cat;
					}
						break;
					// コース解禁
					case 1:
						// Opened levels are only counted; their count is formatted with message
						// 213, and the whole text is wrapped by message 80.
						n++;
						break;
					default:
						break;
					}
				}
			}
			if (n > 0) {
				desc = desc
						+ "\n"
						+ GameMain.formatString(
								213,
								"" + n);
			}
			return GameMain.formatString(80, desc);
		}
		return null;
	}

	/**
	 * レベル概要文字列
	 */
	public final String getDescription() {
		GameMode mode = GameMode.select(this.typeId & 0xFF);
		StringBuffer buf = new StringBuffer(GameMain.strings[this.titleId]);
		String requirements;

		// Shows the best result formatted by the mode, or message 83 when no score is recorded.
		if (this.score != -1) {
			buf.append(GameMain.formatString(43, mode.getBestResultString(
					this.score)));

		} else {
			buf.append(GameMain.formatString(43, GameMain.strings[83]));
		}
		// The requirements section is added only when the mode returns text for this level.
		if ((requirements = mode.getRequirementsString(this)) != null) {
			buf.append(GameMain.strings[57]);
			buf.append(requirements);
		}
		// 達成時アクション
		if (this.actionSlots[0] != -1) {
			buf.append("\n");
			buf.append(GameMain.strings[61]);

			for (int i = 0; i < 4; i++) {
				if (this.actionSlots[i] != -1) {
					buf.append("\n");
					byte[] arr;
					switch ((arr = actions[this.actionSlots[i]])[0]) {
					// 乗り物解禁
					case 0: {
						int cat = arr[1];
						buf.append(GameMain.strings[CarState.carIds[cat]]);
					}
						break;
					// コース解禁
					case 1: {
						int j = arr[1];
						buf.append(GameMain.strings[levels[j].nameId]);
					}
						break;
					default:
						break;
					}
				}
			}
		}
		return buf.toString();
	}

	/**
	 * 現在の状況をバイト配列に保存
	 */
	private static final void saveState(byte[] buf) {
		// The layout is a 4-byte mask followed by 6 bytes per level (status, rank, 4-byte score),
		// which matches the buffer size levels.length*6+4, e.g. 64 bytes for 10 levels; the value
		// returned by writeInt is used as the next offset.
		int offset = 0;
		offset = GameMain.writeInt(buf, offset, unlockMask);
		for (int i = 0; i < levels.length; i++) {
			buf[offset++] = levels[i].status;
			buf[offset++] = levels[i].rank;
			offset = GameMain.writeInt(buf, offset, levels[i].score);
		}
	}

	/**
	 * バイト配列の情報を基に現在の状況を復元
	 */
	private static final void loadState(byte[] buf) {
		int offset = 0;
		// Reads the same layout in the same order as saveState.
		unlockMask = GameMain.readInt(buf, offset);
		offset += 4;
		for (int i = 0; i < levels.length; i++) {
			levels[i].status = buf[offset++];
			levels[i].rank = buf[offset++];
			levels[i].score = GameMain.readInt(buf, offset);
			offset += 4;
		}
	}

	/**
	 * 記録リセット
	 */
	public static final void resetAll() {
		// Same value as the initial 0x10.
		unlockMask = 16;
		int i = 0;
		while (i < levels.length) {
			levels[i].status = levels[i].initialState;
			levels[i].score = -1;
			levels[i].rank = -1;

			i++;
		}
		// The total is recomputed before saving, so getTotalScore reflects the cleared progress.
		computeTotalScore();
		save();
	}

	/**
	 * 記録ファイル保存
	 */
	public static boolean save() {
		// Skips writing but reports success when the operator is active and an exit has been
		// requested.
		if (GameMain.isOperatorActive() && GameMain.isExitRequested()) {
			return true;
		}
		if (levels == null) {
			return true;
		}

		if (saveBuffer == null) {
			saveBuffer = new byte[levels.length * 6 + 4];
		}
		saveState(saveBuffer);
		// A saveRecord result of 1 yields false; any other result yields true.
		return GameMain.saveRecord(saveBuffer, "Buggy3D.sav") != 1 ? true : false;
	}

	/**
	 * 記録ファイル読み込み
	 */
	public static boolean load() {
		int ret;

		if (levels == null) {
			return false;
		}
		//
		if (saveBuffer == null) {
			saveBuffer = new byte[levels.length * 6 + 4];
		}
		// Result 0 restores the saved state; any other result resets all progress, which also
		// writes a fresh save. The method returns true only for result 2.
		if ((ret = GameMain.readRecord(saveBuffer, "Buggy3D.sav")) == 0) {
			loadState(saveBuffer);

		} else {
			resetAll();
		}
		computeTotalScore();
		return ret == 2 ? true : false;
	}

	/**
	 * コース現況メッセージ列取得
	 */
	public static String getStatusText(int index) {
		// Only statuses 0 to 2 have a message; any other value returns null.
		switch (index) {
		case 0:
			return GameMain.strings[54];
		case 1:
			return GameMain.strings[55];
		case 2:
			return GameMain.strings[56];
		default:
			break;
		}
		return null;
	}

	
	/**
	 * 乗り物などをすべて解禁する
	 */
	public static final void unlockAll() {
		// -1 sets all 32 bits, so isUnlocked returns true for every carType from 0 to 31.
		unlockMask = -1;
	}

	/**
	 * コースなどをすべて解禁する
	 */
	public static final void openAll() {
		for (int i = 0; i < levels.length; i++) {
			levels[i].status = 1;
		}
	}
	
	/**
	 * コースなどをすべて解禁して成績もすべてつける
	 */
	public static final void openAllCleared() {
		openAll();
		for (int i = 0; i < levels.length; i++) {
			// Rank 0 is the best rank; scores are left unchanged.
			levels[i].rank = 0;
		}
	}

	
	/**
	 * 評価点合計
	 */
	private static int totalScore = 0;

	public static final int getTotalScore() {
		return totalScore;
	}

	/**
	 * 評価点合計
	 */
	public static final int computeTotalScore() {
		// Only levels with a rank contribute; levels whose type is not listed add nothing.
		totalScore = 0;
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].rank != -1) {
				Level level;
				int diff = Math.abs((level = levels[i]).score - level.thresholds[2]);
				switch (level.typeId) {
				case 0:
				case 6:
					// 成績から点数を算出
					totalScore += (3 - level.rank) * 10;
					break;
				case 1:
				case 2:
				case 5:
				case 7:
				case 9:
					// For example, score 1250 against thresholds[2] 1000 gives diff 250, which
					// adds 25.
					totalScore += diff / 10;
					break;
				case 8:
					totalScore += diff;
					break;
				}
			}
		}
		// The stored total is raised to at least getCommunityCode(); the returned value is that
		// total only when it is strictly greater, and 0 otherwise.
		if (totalScore < GameMain.getCommunityCode()) {
			totalScore = GameMain.getCommunityCode();
		}
		return totalScore > GameMain.getCommunityCode() ? totalScore : 0;
	}

	/**
	 * 乗り物が解禁されているか
	 */
	public static boolean isUnlocked(int carType) {
		// Tests a single bit of the mask; carType 4 is true by default.
		return (unlockMask & 1 << carType) != 0 ? true : false;
	}
}
