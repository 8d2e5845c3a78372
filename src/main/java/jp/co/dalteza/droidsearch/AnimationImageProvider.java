/*
 * Serves the frame data for a robot character's animations from one static three-level table,
 * indexed first by animation kind, then by direction, screen position or variant, and then by
 * frame. Callers pass the public position or direction constants into the getters. The getters
 * either return a single frame or a whole frame sequence, and the stand, action and go-out getters
 * pick a variant at random. The explosion getter assembles a new six-frame array from randomly
 * drawn frames. Two thin wrappers around BitmapFactory decode a part image by resource id and
 * recycle it. Apart from the shared table, the class keeps no state, and its calls can be made in
 * any order.
 */
package jp.co.dalteza.droidsearch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Every member is static, so callers use the class name directly. The table is built once, when
 * the class is first loaded, and every caller shares the same objects.
 */
public class AnimationImageProvider {
    /**
     * These values index the second level of the search group: left 0, right 1, top 2 and bottom
     * 3. That follows the order of the four single-frame entries, and they are meant as the type
     * argument of getSearchDroidImageData.
     */
    public final static int AnimeImageSearch_Left = 0;
    public final static int AnimeImageSearch_Right = 1;
    public final static int AnimeImageSearch_Top = 2;
    public final static int AnimeImageSearch_Bottom = 3;

    /**
     * These values pick one of the four six-frame sequences in the move group through
     * getMoveDroidImageDataArray. In the table, the Up sequence lists the same drawables as Left,
     * and Down lists the same drawables as Right, so only the head and body images differ between
     * the two pairs.
     */
    public final static int AnimeImageMoveTo_Left = 0;
    public final static int AnimeImageMoveTo_Right = 1;
    public final static int AnimeImageMoveTo_Up = 2;
    public final static int AnimeImageMoveTo_Down = 3;

    /**
     * These values are passed as the type argument of getMenuDroidImageData. The 0 to 3 order
     * matches the four single-frame entries of the menu group: left, right, top, bottom.
     */
    public final static int AnimeImageMenu_Left = 0;
    public final static int AnimeImageMenu_Right = 1;
    public final static int AnimeImageMenu_Top = 2;
    public final static int AnimeImageMenu_Bottom = 3;

    /**
     * These values are passed as the type argument of getSettingDroidImageData. They use the same
     * 0 to 3 left, right, top, bottom numbering as the other position constant sets.
     */
    public final static int AnimeImageSetting_Left = 0;
    public final static int AnimeImageSetting_Right = 1;
    public final static int AnimeImageSetting_Top = 2;
    public final static int AnimeImageSetting_Bottom = 3;

    /**
     * No method in this class reads these constants. They follow the same 0 to 3 left, right, top,
     * bottom numbering as the other position constant sets.
     */
    public final static int AnimeImageManagePassword_Left = 0;
    public final static int AnimeImageManagePassword_Right = 1;
    public final static int AnimeImageManagePassword_Top = 2;
    public final static int AnimeImageManagePassword_Bottom = 3;

    /**
     * These values are the first index into DroidImageArray. Groups 7 and 8 of the table have no
     * constant here, so no getter reaches them.
     */
    private final static int AnimeImageType_Stand = 0;
    private final static int AnimeImageType_Move = 1;
    private final static int AnimeImageType_Action = 2;
    private final static int AnimeImageType_Search = 3;
    private final static int AnimeImageType_GoOut = 4;
    private final static int AnimeImageType_Explosion = 5;
    private final static int AnimeImageType_Menu = 6;
    /**
     * Because this constant holds 6, the same value as AnimeImageType_Menu,
     * getSettingDroidImageData(t) and getMenuDroidImageData(t) return the very same DroidImageData
     * object for every t.
     */
    private final static int AnimeImageType_Setting = 6;

    /**
     * Group sizes by first index are: stand 1 variant of 1 frame, move 4 of 6, action 4 of 4,
     * search 4 of 1, go-out 4 of 4, explosion 3 of 5, menu 4 of 1, and groups 7 and 8 each 4 of 1.
     * Robot frames pass 0 as the first constructor argument and then five part drawables, named
     * head, left arm, body, right arm and foot. Explosion frames pass their drawable first and 0
     * for the other five. The four action variants list identical drawables, and so do the four
     * go-out variants, so the random pick changes which objects come back but not which images.
     * Getters hand out references into this table, so writing into a returned array changes it for
     * every later caller.
     */
    private final static DroidImageData DroidImageArray[][][] = new DroidImageData[][][]{
            //
            // 0:静止時の画像を持つDroidImageData配列を持つ
            //
            {
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    }
            },
            //
            // 1:移動のアニメーション画像を持つDroidImageData配列の配列を持つ
            // 0:左に移動するためのDroidImageData配列を持つ
            //
            {
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_05, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_06),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_02, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_03),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_05, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_06),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_06, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_05),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_03, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_04),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_06, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_05)
                    },
                    {
                            // 1:右に移動するためのDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_10, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_05),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_07, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_04),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_10, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_05),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_11, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_06),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_08, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_03),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_11, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_06)
                    },
                    {
                            // 2:上に移動するためのDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_05, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_06),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_02, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_03),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_05, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_06),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_06, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_05),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_03, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_04),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_06, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_05)
                    },
                    {
                            // 3:下に移動するためのDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_10, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_05),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_07, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_04),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_10, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_05),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_11, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_06),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_08, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_03),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_none,
                                    R.drawable.android_robot_body_11, R.drawable.android_robot_right_arm_none, R.drawable.android_robot_foot_06)
                    },
            },
            //
            // 2:アクション時のアニメーション画像を持つDroidImageData配列の配列を持つ(ランダムに1つ選ばれる)
            // 
            {
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    }
            },
            //
            // 3:ボタン検索中の1コマのみの画像を持つDroidImageData配列の配列を持つ
            // 0:ボタンが左側にある場合の画像を持つDroidImageData配列を持つ
            //
            {
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            // 1:ボタンが右側にある場合の画像を持つDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01)
                    },
                    {
                            // 2:ボタンが上部にある場合の画像を持つDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            // 3:ボタンが下部にある場合の画像を持つDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    }
            },
            //
            // 4:画面から遷移する際のアニメーション画像を持つDroidImageData配列の配列を持つ(ランダムに1つ選ばれる)
            // 0:１つ目のアニメーション画像を持つDroidImageData配列を持つ
            //
            {
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            // 1:２つ目のアニメーション画像を持つDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            // 2:３つ目のアニメーション画像を持つDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            // 3:４つ目のアニメーション画像を持つDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_02, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01),
                            new DroidImageData(0, R.drawable.android_robot_head_03, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    }
            },
            //
            // 5:爆発時のアニメーション画像を持つDroidImageData配列の配列を持つ
            // 0:1つ目のアニメーション画像を持つDroidImageData配列を持つ
            //
            {
                    {
                            new DroidImageData(R.drawable.explosion_01_01, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_01_02, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_01_03, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_01_04, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_01_05, 0, 0,
                                    0, 0, 0)
                    },
                    {
                            // 1:２つ目のアニメーション画像を持つDroidImageData配列を持つ
                            new DroidImageData(R.drawable.explosion_02_01, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_02_02, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_02_03, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_02_04, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_02_05, 0, 0,
                                    0, 0, 0)
                    },
                    {
                            // 2:３つ目のアニメーション画像を持つDroidImageData配列を持つ
                            new DroidImageData(R.drawable.explosion_03_01, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_03_02, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_03_03, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_03_04, 0, 0,
                                    0, 0, 0),
                            new DroidImageData(R.drawable.explosion_03_05, 0, 0,
                                    0, 0, 0)
                    }
            },
            //
            // 6:メニュー/設定選択時の画像を持つDroidImageData配列の配列を持つ
            // 0:左側の場合のDroidImageData配列を持つ
            //
            {
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            // 1:右側の場合のDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01)
                    },
                    {
                            // 2:上部の場合のDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            // 3:下部の場合のDroidImageData配列を持つ
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    }
            },
            //
            // 7:このクラスからは参照されない画像
            //
            {
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01)
                    },
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    }
            },
            //
            // 8:このクラスからは参照されない画像
            //
            {
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_02, R.drawable.android_robot_foot_01)
                    },
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_02,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    },
                    {
                            new DroidImageData(0, R.drawable.android_robot_head_01, R.drawable.android_robot_left_arm_01,
                                    R.drawable.android_robot_body_01, R.drawable.android_robot_right_arm_01, R.drawable.android_robot_foot_01)
                    }
            }
    };

    // ランダムに選ぶ際の各グループの要素数
    private final static int StandDroidImageSize = DroidImageArray[AnimeImageType_Stand].length;
    /**
     * Like the stand size above it, this is computed from the table at class initialization, which
     * gives 4. It must stay below the DroidImageArray declaration, because Java runs static
     * initializers in textual order and rejects a forward reference by simple name. Adding or
     * removing an action variant updates this count automatically.
     */
    private final static int ActionDroidImageSize = DroidImageArray[AnimeImageType_Action].length;
    /**
     * This evaluates to 4, the number of go-out variants, and it is used only to bound the random
     * index in getGoOutDroidImageDataArray.
     */
    private final static int GoOutDroidImageSize = DroidImageArray[AnimeImageType_GoOut].length;

    /**
     * The stand group has one variant, so StandDroidImageSize is 1 and the random index reduces to
     * 0. This always returns the single standing frame unless more variants are added to group 0.
     */
    public static DroidImageData getStandDroidImageData() {
        // Math.random() lies in [0, 1), so multiplying by 1000 and truncating gives 0 to 999, and
        // the modulo keeps the index inside the group. For example, 0.73 becomes 730, and 730 % 1
        // = 0. An empty group would make the size 0 and the modulo would throw
        // ArithmeticException.
        return DroidImageArray[AnimeImageType_Stand][(int) (Math.random() * 1000.0) % StandDroidImageSize][0];
    }

    /**
     * moveTo must be one of the AnimeImageMoveTo values, 0 to 3. Any other value throws
     * ArrayIndexOutOfBoundsException. The result is the table's own six-frame array rather than a
     * copy.
     */
    public static DroidImageData[] getMoveDroidImageDataArray(int moveTo) {
        // The frames come back in table order, so a caller that steps through indices 0 to 5 plays
        // the walk cycle as listed.
        return DroidImageArray[AnimeImageType_Move][moveTo];
    }

    /**
     * This picks one of the four action sequences at random and returns that table array itself.
     * Since 1000 is divisible by 4, each variant gets exactly 250 of the 1000 possible truncated
     * values.
     */
    public static DroidImageData[] getActionDroidImageDataArray() {
        // For example, Math.random() = 0.618 gives 618, and 618 % 4 = 2, so the third action
        // variant is returned.
        return DroidImageArray[AnimeImageType_Action][(int) (Math.random() * 1000.0) % ActionDroidImageSize];
    }

    /**
     * type should be an AnimeImageSearch value, 0 to 3. Out-of-range values throw
     * ArrayIndexOutOfBoundsException. The trailing [0] selects the only frame each search entry
     * holds.
     */
    public static DroidImageData getSearchDroidImageData(int type) {
        // The left and top entries use the same drawables, as do right-arm-raised and bottom
        // differs only in the arm images, so callers that compare frames by image may see left and
        // top as equal.
        return DroidImageArray[AnimeImageType_Search][type][0];
    }

    /**
     * This returns one of the four go-out sequences, using the same 0 to 999 modulo-size selection
     * as the action getter. For example, 0.999 gives 999, and 999 % 4 = 3, the last variant.
     */
    public static DroidImageData[] getGoOutDroidImageDataArray() {
        // The returned array is shared with the table and holds four frames, so callers should
        // read it and not modify it.
        return DroidImageArray[AnimeImageType_GoOut][(int) (Math.random() * 1000.0) % GoOutDroidImageSize];
    }

    /**
     * type should be an AnimeImageMenu value, 0 to 3. The single frame at index 0 of that entry is
     * returned, and any other value throws ArrayIndexOutOfBoundsException.
     */
    public static DroidImageData getMenuDroidImageData(int type) {
        return DroidImageArray[AnimeImageType_Menu][type][0];
    }

    /**
     * type should be an AnimeImageSetting value, 0 to 3. The lookup goes through
     * AnimeImageType_Setting and so lands in group 6, the same group the menu getter uses.
     */
    public static DroidImageData getSettingDroidImageData(int type) {
        // For example, type 1 returns the frame with left_arm_01 and right_arm_02, identical to
        // getMenuDroidImageData(1).
        return DroidImageArray[AnimeImageType_Setting][type][0];
    }

    /**
     * This builds a six-frame explosion sequence. Slot 0 draws from explosion variant 0, slot 1
     * from variant 1, and slots 2 to 5 from variant 2. Each slot takes one frame picked
     * independently at random from its variant's five, so frames can repeat and need not appear in
     * their numbered order.
     */
    public static DroidImageData[] getExplosionDroidImageDataArray() {
        // A new array is allocated on every call, so the caller may reorder or overwrite its slots
        // without touching the table. The DroidImageData elements themselves are still the shared
        // table objects.
        DroidImageData imageData[] = new DroidImageData[6];

        // For example, Math.random() = 0.2049 gives 204, and 204 % 5 = 4, so slot 0 gets the
        // explosion_01_05 entry. Since 1000 is divisible by 5, each of the five frames is equally
        // likely.
        imageData[0] = DroidImageArray[AnimeImageType_Explosion][0][(int) (Math.random() * 1000.0) % DroidImageArray[AnimeImageType_Explosion][0].length];
        // Slot 1 is drawn in the same way from the second explosion variant, the explosion_02
        // drawables.
        imageData[1] = DroidImageArray[AnimeImageType_Explosion][1][(int) (Math.random() * 1000.0) % DroidImageArray[AnimeImageType_Explosion][1].length];
        // Slots 2 through 5 all read the third variant, each with its own call to Math.random().
        // Two of them can therefore hold the same explosion_03 frame.
        imageData[2] = DroidImageArray[AnimeImageType_Explosion][2][(int) (Math.random() * 1000.0) % DroidImageArray[AnimeImageType_Explosion][2].length];
        imageData[3] = DroidImageArray[AnimeImageType_Explosion][2][(int) (Math.random() * 1000.0) % DroidImageArray[AnimeImageType_Explosion][2].length];
        imageData[4] = DroidImageArray[AnimeImageType_Explosion][2][(int) (Math.random() * 1000.0) % DroidImageArray[AnimeImageType_Explosion][2].length];
        imageData[5] = DroidImageArray[AnimeImageType_Explosion][2][(int) (Math.random() * 1000.0) % DroidImageArray[AnimeImageType_Explosion][2].length];

        // The array is returned already full, with all six slots set and none left null.
        return imageData;
    }

    /**
     * This decodes the drawable at its default options and returns a newly decoded Bitmap on each
     * call, so repeated calls for one resId allocate separate bitmaps.
     * BitmapFactory.decodeResource returns null when the image data cannot be decoded.
     */
    public static Bitmap getPartBitmap(Resources resources, int resId) {
        // resources must be non-null, normally the owning context's Resources, so that resId
        // resolves against the app's drawables.
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * This is the same as the two-argument overload, except that opts is handed straight to
     * BitmapFactory.decodeResource. That lets the caller control decoding, for example
     * downsampling or bitmap configuration, through the Options fields.
     */
    public static Bitmap getPartBitmap(Resources resources, int resId, BitmapFactory.Options opts) {
        // BitmapFactory may also write results back into opts, such as the decoded width and
        // height, so a caller can read them after this returns.
        return BitmapFactory.decodeResource(resources, resId, opts);
    }

    /**
     * This frees the bitmap's pixel memory with Bitmap.recycle(). The bitmap must not be drawn or
     * read afterwards, and a later need for the same part means decoding it again through
     * getPartBitmap.
     */
    public static void releasePartBitmap(Bitmap bitmap, int resId) {
        // A null bitmap makes this line throw NullPointerException, so callers must only pass
        // bitmaps that getPartBitmap actually returned.
        bitmap.recycle();
    }
}
