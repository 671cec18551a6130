package unnamed;

/**
 * One recorded drawing call, replayed later on a CanvasPainter by execute.
 */
public class RecordedCall {
	protected RecordedCall() {}

	/** Lenh ve (1..18). */
	public int kind;
	/** Data lenh ve: font, anh, chuoi, mang diem... */
	public Object payload;
	/** co kieu boolean. */
	public boolean flag;
	public int x;
	public int y;
	public int w;
	public int h;
	public int p1;
	public int p2;
	public int p3;
	public int p4;
	/** Ti le. */
	public float scale;

	/**
	 * kind picks the call and which fields it reads. payload must have the type cast for that kind,
	 * or a ClassCastException is thrown. Unknown kinds do nothing.
	 */
	public void execute(CanvasPainter g) {
		switch (kind) {
		case 1:
			g.setTextStyle((FontMetrics) payload);
			break;
		case 2:
			g.translate(x, y);
			break;
		case 3:
			g.setColor(x);
			break;
		case 4:
			g.clipRect(x, y, w, h);
			break;
		case 5:
			g.pushClip(x, y, w, h);
			break;
		case 6:
			g.fillRect(x, y, w, h);
			break;
		case 7:
			g.fillRoundRect(x, y, w, h, p1, p2);
			break;
		case 8:
			g.drawImage((Image) payload, x, y, w);
			break;
		case 9:
			g.drawLine(x, y, w, h);
			break;
		case 10:
			g.strokeRect(x, y, w, h);
			break;
		case 11:
			g.strokeRoundRect(x, y, w, h, p1, p2);
			break;
		case 12:
			g.drawString((String) payload, x, y, w);
			break;
		case 13:
			g.strokeArc(x, y, w, h, p1, p2);
			break;
		case 14:
			g.fillArc(x, y, w, h, p1, p2);
			break;
		case 15:
			// flag is read only by kind 15, p3 and p4 only by kind 17, and scale only by kind
			// 18.
			g.drawPixels((int[]) payload, x, y, w, h, p1, p2, flag);
			break;
		case 16:
			g.fillTriangle(x, y, w, h, p1, p2);
			break;
		case 17:
			g.drawRegion((Image) payload, x, y, w, h, p1, p2, p3, p4);
			break;
		case 18:
			g.drawImageScaled((Image) payload, x, y, w, scale);
			break;
		default:
			break;
		}
	}
}
