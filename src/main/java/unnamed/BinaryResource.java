package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Tile set whose data ends with a table holding, for every tile, its kind and its weight as two
 * big-endian shorts.
 */
public class BinaryResource extends TileSet {
	// danh dau loai tile
	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;

	protected short[] kinds; // moi tile thuoc loai nao
	protected short[] weights; // trong so

	public int[][] groups; // tile duoc phan cum theo tung loai

	// moi muc: { loai tile can chon, gia tri thu hai tra ve kem theo }
	protected static final int[][] DIRECTIONS = new int[][] { { -1, 0 }, { 5, 0 }, { 5, 2 }, { 2, 0 }, { 5, 1 },
			{ 3, 0 }, { 4, 2 }, { 1, 0 }, { 5, 3 }, { 4, 0 }, { 3, 2 }, { 1, 2 }, { 2, 1 }, { 1, 1 }, { 1, 3 },
			{ 0, 0 } };

	public BinaryResource(byte[] bytes) throws Exception {
		super(bytes);
		int count = this.getSourceHeight();
		// The table takes the last 4 bytes per tile, and the tile count is getSourceHeight(). For
		// example, 10 tiles read the final 40 bytes.
		int offset = bytes.length - 4 * count;
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
		DataInputStream data = new DataInputStream(stream);
		this.kinds = new short[count];
		this.weights = new short[count];
		for (int i = 0; i < count; ++i) {
			this.kinds[i] = data.readShort();
			this.weights[i] = data.readShort();
		}
	}

	// chon ngau nhien tile dua theo xac suat trong so cua loai
	private int pickWeighted(LinearRandom rnd, int type) {
		if (type == -1) {
			return -1;
		}
		int[] list;
		// tim cac tile trong nhom loai
		list = groups[type];
		if (list.length == 0) {
			// A kind with no tiles falls back to the TYPE_0 tiles.
			list = groups[BinaryResource.TYPE_0];
		}
		int total = 0;
		// cong tong trong so cua cac tile trong nhom
		for (int i = 0; i < list.length; ++i) {
			// Weights are read as unsigned, so each one counts as 0..65535.
			total += (weights[list[i]] & 0xFFFF);
		}
		// tong trong so bang 0 thi khong chon duoc tile nao
		if (total == 0) {
			return -1;
		}
		total = rnd.nextInt(total);
		for (int i = 0; i < list.length; ++i) {
			total -= (weights[list[i]] & 0xFFFF);
			if (total < 0) {
				return list[i];
			}
		}
		return -1;
	}

	// sap xep cac tile thanh cum theo loai
	public void groupByKind() {
		groups = new int[TYPE_5 + 1][];
		// so tile
		int n = kinds.length;
		for (int i = 0; i <= TYPE_5; ++i) {
			// tao phong to kich thuoc lon nhat co the
			int[] indices = new int[n];
			int k = 0;
			// duyet het tile
			for (int m = 0; m < n; ++m) {
				// Tiles whose kind is outside 0..5 end up in no group.
				if (kinds[m] == i) {
					indices[k++] = m;
				}
			}
			// cat lay kich thuoc basic
			groups[i] = new int[k];
			System.arraycopy(indices, 0, groups[i], 0, k);
		}
	}

	// tra ve 2 gia tri: tile chon duoc va gia tri thu hai trong bang
	public int[] choose(LinearRandom seed, int table) {
		// table indexes DIRECTIONS (0..15). Entry 0 always gives -1 as the tile.
		return new int[] { pickWeighted(seed, DIRECTIONS[table][0]), DIRECTIONS[table][1] };
	}
}
