import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder data packs into src/main/resources: info records, plain single-colour
 * images, silent sounds and the five levels. Run from the project root: java tools/MakePacks.java
 *
 * Entry: type byte (0 image, 1 sound, 2 bytes, 3 info), size and id as 4-byte little-endian ints,
 * then the payload. Info: sheet width and height (int), frame delay, health or priority (byte),
 * pause ticks (int), animMode, columns, rows (byte), image or player id (int).
 */
public class MakePacks {
	static final String OUT = "src/main/resources/";
	static final Map<String, ByteArrayOutputStream> packs = new LinkedHashMap<>();
	static final Map<Integer, Integer> cellHeights = new LinkedHashMap<>();

	// One colour per kind of thing.
	static final int SPLASH = 0x203060, TEXT = 0xF0F0F0, MENU = 0x503070, HUD = 0x404040,
		HERO = 0x3080FF, ENEMY = 0xD03030, BOSS = 0x902090, SHOT = 0xFFFF40, ITEM = 0x40D040,
		CRATE = 0x9A6430, EFFECT = 0xFFA020, FURNITURE = 0x909090, MARK = 0x40F0F0;
	static final int[] SKY = {0x6090C0, 0x304860, 0x705040, 0x202830, 0x401828};
	static final int[] GROUND = {0x507030, 0x605040, 0x806030, 0x505050, 0x603040};

	static ByteArrayOutputStream pack(String name) {
		return packs.computeIfAbsent(name, k -> new ByteArrayOutputStream());
	}

	static void entry(String name, int type, int id, byte[] payload) {
		ByteArrayOutputStream out = pack(name);
		out.write(type);
		writeInt(out, payload.length);
		writeInt(out, id);
		out.write(payload, 0, payload.length);
	}

	static void writeInt(ByteArrayOutputStream out, int v) {
		for (int i = 0; i < 4; i++)
			out.write((v >> (8 * i)) & 0xFF);
	}

	static void info(int id, int w, int h, int delay, int health, int pause, int mode, int cols,
			int rows, int image) {
		cellHeights.put(id, h / rows);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		writeInt(b, w);
		writeInt(b, h);
		b.write(delay);
		b.write(health);
		writeInt(b, pause);
		b.write(mode);
		b.write(cols);
		b.write(rows);
		writeInt(b, image);
		entry("prototypes.c", 3, id, b.toByteArray());
	}

	static void image(String name, int id, int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		entry(name, 0, id, png.toByteArray());
	}

	/** A record with its own image of cols x rows cells of cellW x cellH. */
	static void sprite(String name, int id, int cellW, int cellH, int cols, int rows, int delay,
			int mode, int rgb) {
		info(id, cellW * cols, cellH * rows, delay, 0, 0, mode, cols, rows, id);
		image(name, id, cellW * cols, cellH * rows, rgb);
	}

	/** A record that draws nothing: markers, spawners, triggers. */
	static void marker(int id, int w, int h, int pause, int mode) {
		info(id, w, h, 0, 0, pause, mode, 1, 1, -1);
	}

	/** A silent MIDI file: header and one empty track. */
	static final byte[] SILENCE = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
		'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

	static void sound(String name, int id, int priority) {
		info(id, 0, 0, 0, priority, 0, 0, 1, 1, id);
		entry(name, 1, id, SILENCE);
	}

	static void shooterParts(String name) {
		for (int id : new int[] {712, 711, 713, 715, 714, 28, 740})
			sprite(name, id, 20, 32, 8, 2, 3, 0, ENEMY);
	}

	static void patrolParts(String name) {
		for (int id : new int[] {725, 746, 319, 318})
			sprite(name, id, 24, 20, 3, 2, 4, 0, ENEMY);
	}

	public static void main(String[] args) throws IOException {
		// Splash, text and menu.
		sprite("pack1.c", 2, 100, 60, 1, 1, 0, 0, TEXT);
		sprite("pack1.c", 205, 176, 208, 1, 1, 0, 0, SPLASH);
		sprite("trns.c", 320, 203, 8, 1, 1, 0, 0, TEXT);
		sprite("trns.c", 734, 238, 10, 1, 1, 0, 0, TEXT);
		for (int id = 600; id <= 606; id++)
			sprite("menu.c", id, 88, 44, 1, 1, 0, 0, MENU);
		sprite("menu.c", 800, 114, 90, 1, 1, 0, 0, MENU + 0x202020);
		sprite("menu.c", 801, 72, 8, 1, 1, 0, 0, TEXT);
		sound("menu.c", 1000, 5);
		sound("menu.c", 1019, 1);
		sound("menu.c", 1020, 1);

		// Shared by every stage: hero, HUD, buttons, items, effects, shots, sounds.
		String s = "shared.c";
		for (int id : new int[] {704, 702, 703, 705, 709, 708, 706, 707, 733, 744, 741})
			sprite(s, id, 16, 24, 9, 2, 2, 0, HERO);
		sprite(s, 754, 176, 16, 1, 1, 0, 0, HUD);
		sprite(s, 755, 29, 16, 1, 1, 0, 0, HUD + 0x101010);
		for (int id = 756; id <= 759; id++)
			sprite(s, id, 32, 16, 1, 1, 0, 0, HUD + 0x181818 * (id - 755));
		sprite(s, 748, 73, 4, 1, 1, 0, 0, ENEMY);
		sprite(s, 747, 48, 8, 1, 1, 0, 0, TEXT);
		sprite(s, 760, 8, 8, 1, 1, 0, 0, TEXT);
		sprite(s, 354, 20, 12, 1, 1, 0, 0, TEXT);
		sprite(s, 350, 16, 12, 1, 1, 0, 0, TEXT);
		sprite(s, 351, 16, 12, 1, 1, 0, 0, TEXT);
		for (int id : new int[] {749, 750, 751, 752, 753, 343})
			sprite(s, id, 16, 16, 1, 1, 0, 11, ITEM + 0x080808 * (id % 8));
		for (int id : new int[] {197, 198, 358, 359, 360})
			sprite(s, id, 24, 24, 1, 1, 0, 11, CRATE);
		for (int id : new int[] {187, 366, 367, 368, 369, 370})
			sprite(s, id, 16, 16, 1, 1, 0, 0, EFFECT);
		sprite(s, 738, 16, 8, 4, 1, 0, 0, EFFECT);
		sprite(s, 199, 16, 8, 4, 1, 0, 0, EFFECT);
		sprite(s, 717, 24, 24, 8, 1, 2, 0, EFFECT);
		for (int id : new int[] {710, 716, 735, 736, 739})
			sprite(s, id, 6, 6, 8, 1, 1, 0, SHOT);
		for (int id : new int[] {1002, 1006, 1007, 1008, 1009})
			sound(s, id, 3);
		sound(s, 1003, 1);
		sound(s, 1004, 2);
		for (int id = 1010; id <= 1014; id++)
			sound(s, id, 5);

		// Level objects: start, exit, spawners, event 13 markers, zone, wall, elevator, switch.
		marker(700, 8, 8, 1, 6);
		sprite(s, 701, 24, 44, 1, 1, 0, 0, MARK);
		for (int id : new int[] {718, 47, 50, 52, 53, 54, 55, 273, 316, 347, 348, 349, 742, 353, 315})
			marker(id, 8, 8, 2, 9);
		marker(321, 8, 8, 0, 0);
		marker(279, 352, 176, 0, 16);
		marker(280, 88, 132, 0, 17);
		info(4, 176, 264, 0, 0, 0, 15, 1, 1, -1);

		// Stage packs: tiles and the stage's own enemies and furniture.
		for (int stage = 0; stage < 5; stage++) {
			String p = "pack" + (stage + 2) + ".c";
			sprite(p, 400 + stage * 10, 88, 44, 1, 1, 0, 0, SKY[stage]);
			sprite(p, 401 + stage * 10, 88, 44, 1, 1, 0, 0, GROUND[stage]);
			shooterParts(p);
		}
		patrolParts("pack2.c");
		patrolParts("pack3.c");
		patrolParts("pack4.c");
		patrolParts("pack6.c");
		for (int id : new int[] {726, 745, 727})
			sprite("pack3.c", id, 24, 32, 5, 2, 3, 0, ENEMY);
		sprite("pack3.c", 282, 88, 44, 1, 1, 0, 0, SKY[1]);
		sprite("pack3.c", 283, 88, 44, 1, 1, 0, 0, SKY[1]);
		sprite("pack5.c", 3, 176, 40, 1, 1, 0, 0, FURNITURE);
		sprite("pack5.c", 191, 8, 8, 1, 1, 0, 0, FURNITURE);
		sprite("pack5.c", 192, 60, 10, 1, 1, 0, 0, FURNITURE);
		sprite("pack5.c", 194, 4, 20, 1, 1, 0, 0, FURNITURE);
		sprite("pack5.c", 193, 72, 8, 1, 1, 0, 0, FURNITURE);
		sprite("pack5.c", 195, 8, 12, 1, 1, 0, 0, FURNITURE);
		sprite("pack5.c", 196, 8, 12, 1, 1, 0, 0, FURNITURE);
		sprite("pack5.c", 76, 12, 16, 1, 1, 0, 11, MARK);
		sprite("pack6.c", 317, 48, 32, 3, 2, 4, 0, BOSS);
		int[][] bossParts = {{94, 23}, {107, 61}, {30, 41}, {41, 8}, {47, 42}, {44, 10}, {41, 5},
			{47, 45}, {43, 10}, {35, 43}, {119, 12}, {119, 12}};
		for (int i = 0; i < bossParts.length; i++)
			sprite("pack6.c", 298 + i, bossParts[i][0], bossParts[i][1], 1, 1, 0, 0, BOSS);
		sprite("pack6.c", 310, 100, 6, 1, 1, 0, 0, ENEMY);
		for (int id = 311; id <= 314; id++)
			sprite("pack6.c", id, 20, 20, 1, 1, 0, 0, MARK);

		for (int stage = 0; stage < LEVELS.length; stage++)
			entry("levels.c", 2, stage, level(stage, LEVELS[stage]));

		for (Map.Entry<String, ByteArrayOutputStream> e : packs.entrySet()) {
			try (FileOutputStream out = new FileOutputStream(OUT + e.getKey())) {
				e.getValue().writeTo(out);
			}
		}
	}

	/**
	 * Map characters. Cells: '.' open, '#' solid, '=' half cell, '/' and '\' slopes, '_' pit.
	 * Objects stand in open cells: S start, E exit, shooters a-g (718 47 50 52 53 54 55),
	 * patrols p-u (273 316 347 348 349 742), G guard, W worm, m event 13 marker, pickups h n x y z
	 * A (749 750 751 752 753 343), crates C D F H J (197 198 358 359 360), K elevator switch,
	 * L elevator (top-left of its travel), Z camera zone (top-left), T destructible wall trigger
	 * (the wall stands in the next column, one row lower).
	 */
	static final String OBJECTS = "SEabcdefgpqrstuGWmhnxyzACDFHJKLZT";
	static final int[] OBJECT_IDS = {700, 701, 718, 47, 50, 52, 53, 54, 55, 273, 316, 347, 348,
		349, 742, 353, 315, 321, 749, 750, 751, 752, 753, 343, 197, 198, 358, 359, 360, 76, 4,
		279, 280};

	static final String[][] LEVELS = {
		{
			"..................................................",
			"..................................................",
			"S...h....a..=.../\\....C....b..p...................",
			"#######################_#########.................",
			"#################################.....Z...........",
			"#################################.................",
			"#################################...D......a.c..E.",
			"##################################################",
		},
		{
			".....T..............................................",
			"......#.............................................",
			"S..x..#....q..G..d..e...F...f.....u..h..y.......E...",
			"#########################_##########################",
		},
		{
			"..............................................................................",
			"..............................................................................",
			"S..h.n.x.y.z.A.H..r..G...g....J...............................................",
			"#####################################.....####################################",
			"#####################################.....####################################",
			"#####################################.........................................",
			"#####################################.........................................",
			"#####################################...........h...s.....=.......t...g....E..",
			"##############################################################################",
		},
		null,
		{
			"..........",
			"..........",
			"S...W.hzm.",
			"##########",
		},
	};

	static {
		// Stage 3: the tall stage. The elevator at columns 16-18 lifts the hero from the floor
		// (row 30) to the ledge (row 24), where the exit is.
		String[] tall = new String[31];
		for (int r = 0; r < 31; r++) {
			StringBuilder row = new StringBuilder();
			for (int c = 0; c < 48; c++)
				row.append(c >= 37 || r == 30 || (c >= 19 && r >= 24) ? '#' : '.');
			tall[r] = row.toString();
		}
		tall[23] = set(tall[23], 22, "..h.a.....a..E");
		tall[24] = set(tall[24], 16, "L");
		tall[29] = set(tall[29], 1, "S..n...a....x...K");
		LEVELS[3] = tall;
	}

	static String set(String row, int at, String s) {
		return row.substring(0, at) + s + row.substring(at + s.length());
	}

	static byte[] level(int stage, String[] rows) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int height = rows.length, width = rows[0].length();
		for (String row : rows)
			if (row.length() != width)
				throw new IllegalStateException("stage " + stage + ": rows differ in width");
		b.write(stage);
		writeInt(b, width);
		writeInt(b, height);
		b.write(44);
		b.write(44);
		for (int r = 0; r < height; r++)
			for (int c = 0; c < width; c++) {
				int code = "#=/\\_".indexOf(rows[r].charAt(c)) + 1;
				if (code > 0) {
					b.write(code);
					writeInt(b, c);
					writeInt(b, r);
				}
			}
		b.write(6);
		// A tile per 88 x 44 block: ground where either cell is not open.
		for (int r = 0; r < height; r++)
			for (int c = 0; c + 1 < width; c += 2) {
				boolean open = ".".indexOf(cell(rows, r, c)) >= 0 && ".".indexOf(cell(rows, r, c + 1)) >= 0;
				object(b, 0, 400 + stage * 10 + (open ? 0 : 1), c * 44, r * 44);
			}
		for (int r = 0; r < height; r++)
			for (int c = 0; c < width; c++) {
				int k = OBJECTS.indexOf(rows[r].charAt(c));
				if (k < 0)
					continue;
				int id = OBJECT_IDS[k];
				// Sprites keep y as their bottom and the constructor adds the cell height again, so
				// this stands them on the cell's floor. Zone, wall and elevator take the cell's top.
				if (id == 4 || id == 279 || id == 280)
					object(b, 1, id, c * 44, r * 44 - (id == 4 ? 1 : 0));
				else
					object(b, 1, id, c * 44 + 10, (r + 1) * 44 - 1 - cellHeights.get(id));
			}
		return b.toByteArray();
	}

	static char cell(String[] rows, int r, int c) {
		char ch = rows[r].charAt(c);
		return "#=/\\_".indexOf(ch) >= 0 ? ch : '.';
	}

	static void object(ByteArrayOutputStream b, int kind, int id, int x, int y) {
		b.write(kind);
		writeInt(b, id);
		writeInt(b, x);
		writeInt(b, y);
	}
}
