/*
 * Holds every placed prop, tile and billboard of a stage in one actors array, filled either by
 * load from a binary resource or by the seeded generate. Each frame, updateNearby measures every
 * actor against the player, draws distant visible ones at once and flags nearer visible ones. It
 * also collects up to 16 fixed actors as candidates. drawDeferred then draws the flagged actors
 * and clears the flag, so it must follow updateNearby in the same frame. findActor searches only
 * that candidate list. Both load and generate reset actorCount and store the terrain used for
 * heights and drawing.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * 全ゲームオブジェクト（立体物/タイル/ビルボード/車）のコンテナ。
 *
 * <p>ステージデータの読み込み (load) またはランダム生成 (generate) でオブジェクトを配置し、
 * 毎フレームの距離更新・描画・更新処理をまとめて行う。
 */
public final class StageScene {

    // 最大配置数
    private static final int MAX_PROPS = 300;
    /**
     * Array sizes are fixed at construction and loaders write by record index, so a stage must
     * keep each section within these capacities and the combined actor count within
     * MAX_GAME_OBJECTS.
     */
    private static final int MAX_TILES = 200;
    /** 全ゲームオブジェクトの最大数（タイル+立体物+ビルボード） */
    private static final int MAX_GAME_OBJECTS = 400;

    /** パースされた立体物配列 */
    private CarModel[] props = new CarModel[MAX_PROPS];
    /** 配置された立体物数 */
    private int propCount;

    /** タイル配列 */
    private SoundBank[] tiles = new SoundBank[MAX_TILES];
    /** 配置されたタイル数 */
    private int tileCount;

    /** 全ゲームオブジェクト配列 */
    private Collidable[] actors = new Collidable[MAX_GAME_OBJECTS];
    /** アクター数 */
    public int actorCount;

    /** 参照中の地形マップ */
    private TerrainRenderer map;

    /** 距離更新で検出した当たり判定対象アクター数 */
    private int nearestCount;
    /** 距離更新で検出した当たり判定対象アクター */
    public Collidable[] nearestActors = new Collidable[16];
    /** 対応する距離自乗 */
    public long[] nearestDistances = new long[16];

    /** マップ範囲スナップ調整フラグ */
    private boolean clampEnabled;

    /** 全配列の参照を解除する */
    public final void clear() {
        // Drops references so System.gc can reclaim the objects; propCount, tileCount and
        // actorCount keep their values until load or generate sets them again.
        for (int i = 0; i < props.length; ++i) {
            props[i] = null;
        }
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = null;
        }
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }
        System.gc();
    }

    // -- ロード: ステージデータをパースして各オブジェクトを生成する --

    /** 指定パスのステージデータを読み込み、各オブジェクトを生成する */
    public final void load(String path, TerrainRenderer terrain) {
        // Wrapping is switched off here, so updateActors uses loaded positions as they are, unlike
        // generated stages.
        map = terrain;
        actorCount = 0;
        nearestCount = 0;
        clampEnabled = false;

        DataInputStream dis = null;
        try {
            // Sections come from one stream in a fixed order: props, tiles, props again, then
            // billboards. Each helper catches its own exceptions, so a failing section ends early
            // and the next helper reads on from wherever the stream stopped.
            dis = new DataInputStream(getClass().getResourceAsStream(path));

            // 立体物
            loadProps(dis, terrain);
            // タイル
            loadTiles(dis, terrain);
            // 再度立体物読み込み
            loadProps(dis, terrain);
            // ビルボード
            loadBillboards(dis, terrain);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors from close are ignored so the gc call below still runs.
            try { dis.close(); } catch (Exception e) { }
        }
        System.gc();
    }

    /** アクターを追加 */
    private void addActor(Collidable obj) {
        // Appends at actorCount, which relies on load or generate having reset it to 0 first.
        actors[actorCount++] = obj;
    }

    /** 1レコード分を読み飛ばす */
    private static void skipRecord(DataInputStream dis) {
        // Consumes one record exactly as the loaders read it: one byte, then two ints, 9 bytes in
        // all. A read error is ignored and leaves the stream wherever it stopped.
        try {
            dis.read();
            dis.readInt();
            dis.readInt();
        } catch (IOException e2) {
        }
    }

    /** 立体物をロードして配列に追加する */
    private void loadProps(DataInputStream dis, TerrainRenderer terrain) {
        try {
            // Section header: a type byte, where 3 selects variant 1 for every prop in the
            // section, then a record count as a signed short.
            byte modelType = dis.readByte();
            int readShort;
            // Each prop section writes props from index 0 and sets propCount, so after load these
            // describe only the second section while actors keeps both.
            propCount = readShort = dis.readShort();
            // マップループ用の & マスク
            int mapMask = terrain.gridSize - 1;
            // Fixed seed, so prop scale and reach are the same on every load of a stage.
            Random rnd = new Random(109);
            int cycleCount = 0;
            int addedCount = 0;

            // One record is consumed per iteration whether it is kept or skipped, keeping the
            // stream aligned for the next section.
            for (int i = 0; i < readShort; i++) {
                // 上限を超えたレコードは読み飛ばす
                if (cycleCount >= 4096 || addedCount >= propCount) {
                    cycleCount = cycleCount - 4096;
                    skipRecord(dis);
                    cycleCount = cycleCount + 0;
                    continue;
                }
                // 立体物インスタンス生成
                props[i] = createProp(rnd);
                // 型3ならバリアント1を指定
                if (modelType == 3) {
                    props[i].setVariant(1);
                }
                // 親リストに加える
                addActor(props[i]);
                // 立体物データ読み込み開始
                dis.read();
                // The byte read just above is discarded. setCell receives the cell masked by
                // gridSize - 1 (gridSize 64 turns tx 70 into cell 6), while the world position
                // uses the unmasked value shifted left by 11, so cell 3 lands at 6144.
                int tx = dis.readInt();
                int tz = dis.readInt();
                cycleCount = cycleCount + 0;
                // 座標をセット
                props[i].setCell(tx & mapMask, tz & mapMask);
                tx = tx << 11;
                tz = tz << 11;
                // マップ地形データから座標を算出・配置
                int h = terrain.sampleHeight(tx, tz);
                props[i].setPosition(tx, h, tz);
                addedCount = addedCount + 1;
            }
        } catch (Exception e) {
            // A failure part way leaves propCount at the header count even when fewer props were
            // created.
            e.printStackTrace();
        }
    }

    /** ビルボードをロードして配列に追加する */
    private void loadBillboards(DataInputStream dis, TerrainRenderer terrain) {
        try {
            // The billboard section's type byte is read and ignored.
            dis.readByte();
            int readShort;
            int total = readShort = dis.readShort();
            int processedCount = 0;
            int addedCount = 0;

            for (int i = 0; i < readShort; i++) {
                if (processedCount >= 4096 || addedCount >= total) {
                    processedCount = processedCount - 4096;
                    skipRecord(dis);
                    processedCount = processedCount + 0;
                    continue;
                }
                Profiler desc = new Profiler();
                dis.read();
                int x = dis.readInt();
                int z = dis.readInt();
                // 座標・向き・高さを指定
                desc.place(x, z, terrain, (short) GameMain.randomIndex(4096), (short) (0xc00 + GameMain.randomIndex(1536)));
                addActor(desc);
                addedCount = addedCount + 1;
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /** タイルをロードして配列に追加する */
    private void loadTiles(DataInputStream dis, TerrainRenderer terrain) {
        try {
            // Tiles have no skip limit: every record in the count is created, so the count must
            // fit MAX_TILES.
            dis.readByte();
            int readShort;
            tileCount = readShort = dis.readShort();

            for (int i = 0; i < readShort; i++) {
                // タイル生成
                tiles[i] = new SoundBank();
                // リストに加える
                addActor(tiles[i]);
                // タイル種別を読み込み
                tiles[i].setDirState(dis.read());
                // The first byte of each record went to setDirState. x and z are cells, converted
                // to world units by the shift.
                int x = dis.readInt();
                int z = dis.readInt();
                x = x << 11;
                z = z << 11;
                // マップ地形バッファ参照・座標・高さをセット
                int h = terrain.sampleHeight(x, z);
                // This static field is shared by all SoundBank instances and is assigned before
                // each tile's setStart and updateEnd calls.
                SoundBank.terrain = terrain;
                tiles[i].setStart(x, h, z);
                // タイルを構築
                tiles[i].updateEnd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 乱数から立体物を生成 */
    private static CarModel createProp(Random rnd) {
        // Scale is fixed point with 0x1000 = 1.0, in the range 1.0 to just under 1.5, e.g. 0x1800
        // - 1 gives height 4199 and reach 767.
        int scale = 0x1000 + GameMain.randomBelow(rnd, 2048);
        // 乱数を1つ読み捨てる
        GameMain.randomBelow(rnd, 1024);
        // Two values are drawn from rnd per prop, one of them discarded, so every prop advances
        // the sequence equally. Multiplication binds tighter than the shift, so height is 2800 *
        // scale / 4096; scale 0x1400 gives height 3500 and reach 640.
        CarModel model = new CarModel();
        // 高さ
        model.height = 2800 * scale >> 12;
        // 水平方向の到達距離
        model.reach = 512 * scale >> 12;
        // The largest scale stays below 0x1800, which fits in a short.
        model.scale = (short) scale;
        return model;
    }

    /** ステージ生成時の立体物配置 */
    private void spawnProps(TerrainRenderer map, int seed) {
        // generate always places 60 props and then 30 billboards.
        propCount = 60;
        // Seeding with the stage seed makes the same seed give the same sizes, cells and variants.
        Random rng = new Random(seed);
        int gridSize = map.gridSize;
        for (int i = 0; i < propCount; ++i) {
            props[i] = createProp(rng);
            int gridX, gridZ;
            // 占有済みの座標を避ける
            do {
                // Cells are drawn until isOccupied finds no actor there. That check covers only
                // actors added so far, so the prop is added to actors only after its cell is
                // chosen.
                gridX = GameMain.randomBelow(rng, gridSize);
                gridZ = GameMain.randomBelow(rng, gridSize);
            } while (isOccupied(gridX, gridZ));
            addActor(props[i]);
            // 種別をランダムに決定
            int kind = GameMain.randomBelow(rng, 2);
            props[i].setVariant(kind);
            // Variant 1 replaces the scaled height with a fixed 1400.
            if (kind == 1) props[i].height = 1400;
            props[i].setCell(gridX, gridZ);
            // Cell 5 gives world coordinate 10240, and the prop sits at the terrain height there.
            int wx = gridX << 11, wz = gridZ << 11;
            props[i].setPosition(wx, map.sampleHeight(wx, wz), wz);
        }
    }

    /** ステージ生成時のビルボード配置 */
    private void spawnBillboards(TerrainRenderer map, int seed) {
        // Cells come from a fresh Random with the same seed, while the two place arguments come
        // from GameMain.randomIndex and are not tied to the seed.
        Random rng = new Random(seed);
        int gridSize = map.gridSize;
        for (int i = 0; i < 30; ++i) {
            Profiler desc = new Profiler();
            int gridX, gridZ;
            do {
                gridX = GameMain.randomBelow(rng, gridSize);
                gridZ = GameMain.randomBelow(rng, gridSize);
            } while (isOccupied(gridX, gridZ));
            desc.place(gridX, gridZ, map,
                    (short) GameMain.randomIndex(4096),
                    (short) (0xc00 + GameMain.randomIndex(1536)));
            addActor(desc);
        }
    }

    /** 全関連オブジェクトをランダム生成 */
    public final void generate(TerrainRenderer terrain, int seed) {
        map = terrain;
        actorCount = 0;
        propCount = 0;
        tileCount = 0;
        nearestCount = 0;
        clampEnabled = true;

        // Props are placed first, so billboards avoid prop cells through isOccupied.
        spawnProps(terrain, seed);
        spawnBillboards(terrain, seed);
    }

    // -- 毎フレーム処理: 距離更新 --

    /** 最近接 N 件を保持する */
    private void rememberNearest(Collidable obj, long dist) {
        // Holds at most 16 entries. Once full, a nearer new entry takes the slot with the largest
        // stored distance.
        if (nearestCount < 16) {
            // While fewer than 16 are held, entries are appended in call order.
            nearestActors[nearestCount] = obj;
            nearestDistances[nearestCount++] = dist;
        } else {
            // 既存フル時：最遠を入れ替え
            long maxDist = 0;
            // maxDist starts at 0, so when every stored distance is 0 nothing is replaced.
            // Example: if the largest stored distance is 900 at slot 4, a new 400 takes slot 4 and
            // a new 1000 is dropped.
            int farIdx = 0;
            for (int k = 0; k < 16; ++k) {
                if (nearestDistances[k] > maxDist) {
                    maxDist = nearestDistances[k];
                    farIdx = k;
                }
            }
            if (dist < maxDist) {
                nearestDistances[farIdx] = dist;
                nearestActors[farIdx] = obj;
            }
        }
    }

    /** プレイヤー位置からの近接度を更新 */
    public final void updateNearby(Renderer gl, ChaseCamera2 cam, int px, int pz, long distLimitSq) {
        // Run this before drawDeferred and findActor in a frame: it rebuilds the candidate list
        // and sets the deferred-draw flags they read.
        updateActors(gl, cam, px, pz, distLimitSq, actors, actorCount);
    }

    private void updateActors(Renderer gl, ChaseCamera2 cam, int px, int pz, long distLimitSq, Collidable[] array, int count) {
        nearestCount = 0;
        // With wrapping on, each coordinate goes through GameMain.wrapAngle with bounds camPos -
        // halfSize and camPos + halfSize - 1, a window one worldSize wide around the camera.
        int halfSize = map.worldSize >> 1;
        for (int i = 0; i < count; ++i) {
            Collidable desc = array[i];
            FixedVector pos = desc.getPosition();

            Vector3D camPos = cam.position;
            if (clampEnabled) {
                pos.x = GameMain.wrapAngle(pos.x, camPos.x - halfSize, camPos.x + halfSize - 1);
                pos.z = GameMain.wrapAngle(pos.z, camPos.z - halfSize, camPos.z + halfSize - 1);
            }
            boolean inFront = false;
            int dx = pos.x - px;
            int dz = pos.z - pz;
            // Squares are taken in long: dx 50000 alone squares to 2500000000, beyond int range.
            long distSq = (long)dx * (long)dx + (long)dz * (long)dz;

            // Actors at or beyond this squared distance skip the view test and stay not in front,
            // so they are neither drawn nor recorded this frame.
            if (distSq < 1514143744L) {
                // copyVector3 is paired with releaseVector3 below on every path through this
                // block.
                FixedVector vec = GameMain.copyVector3(pos);
                vec.subtract(cam.position);
                // The sign of a raw dot product first rejects actors behind the camera. Only then
                // is the vector normalized and compared against 3000, and inFront takes the result
                // of that second test.
                if ((inFront = vec.dot(cam.getDirection()) > 0)) {
                    vec.unit();
                    // 視線と正面向きのベクトル内積でフレームイン判定
                    if ((inFront = vec.dot(cam.getDirection()) > 3000) && distSq >= 1358954496L) {
                        // In the view cone and in the band from 1358954496 up to 1514143744, the
                        // actor is marked translucent for its own update only.
                        desc.setTranslucent(true);
                    }
                }
                GameMain.releaseVector3(vec);
            }

            if (inFront) {
                // Only actors passing both view tests get here; those reporting isFixed become
                // candidates for findActor.
                if (desc.isFixed()) rememberNearest(desc, distSq);
                // 遠くならば描画
                if (distSq - 268435456L > distLimitSq) {
                    // Actors more than 268435456 beyond distLimitSq are drawn now. Nearer visible
                    // ones are flagged for drawDeferred, which draws them in a second pass.
                    desc.draw(gl, map);
                } else {
                    desc.setDrawDeferred(true);
                }
            }
            // Translucency lasts only during this actor's own update.
            desc.setTranslucent(false);
        }
    }

    /** リスト順序でアクターを取り出す */
    public final Collidable getActor(int index) {
        // Valid indices are 0 to actorCount - 1; the index is used as given.
        return actors[index];
    }

    /** 指定マップ座標のアクターを取得 */
    public final Collidable findActor(int mx, int mz) {
        // Only candidates from the last updateNearby are searched, so a fixed actor outside that
        // list yields null even when it occupies the cell.
        for (int i = 0; i < nearestCount; i++) {
            if (nearestActors[i].getCellX() == mx && nearestActors[i].getCellY() == mz) {
                return nearestActors[i];
            }
        }
        return null;
    }

    /** アクティブなアクターを描画する */
    public final void drawDeferred(Renderer gl) {
        // Every flag is cleared, whether drawn or not, so no flag carries into the next frame.
        renderActors(gl, actors, actorCount);
    }

    private void renderActors(Renderer gl, Collidable[] array, int count) {
        for (int i = 0; i < count; ++i) {
            Collidable desc = array[i];
            if (desc.isDrawDeferred()) {
                desc.draw(gl, map);
            }
            desc.setDrawDeferred(false);
        }
    }

    /** 占有チェック（マップ座標が被っているか） */
    private boolean isOccupied(int cx, int cz) {
        // Cells come from world x and z shifted right by 11, the inverse of the placement shift.
        // The scan is linear, so each spawn check costs actorCount steps.
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] != null && (actors[i].getPosition().x >> 11) == cx && (actors[i].getPosition().z >> 11) == cz) {
                return true;
            }
        }
        return false;
    }

    /** 全アクターに値を設定する */
    public final void relocateActors(int dx, int dz) {
        for (int i = 0; i < actorCount; ++i) {
            // Shifts every actor by the same amount; restoreActors returns each actor to its
            // placed position instead.
            actors[i].translate(dx, dz);
        }
    }

    /** 全アクターを配置時の位置に戻す */
    public final void restoreActors() {
        for (int i = 0; i < actorCount; ++i) {
            actors[i].restore();
        }
    }
}
