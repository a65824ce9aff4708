package unnamed;

/**
 * 校验表: GameCanvas 的每个方法把自己的 guardValueN 与 values[N] 比较，不一致时直接返回。
 */
public class Guard {
    /**
     * There are eight entries, one per N, so reordering them changes which method each one
     * matches.
     */
    public static final int[] values = {37578, 30823, 27356, 33045, 47550, 8341, 34661, 26329};
}
