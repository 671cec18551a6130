/*
 * Holds one drawing call as plain fields so it can be stored now and replayed later. execute reads
 * kind and passes the fields that kind uses to the matching CanvasPainter method, in the order of
 * that method's parameters. Fields a kind does not use are never read, so their values do not
 * matter.
 */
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
	/**
	 * x, y, w and h supply the first four int parameters of each call, whatever those mean for
	 * that call.
	 */
	public int x;
	public int y;
	public int w;
	public int h;
	/**
	 * p1 to p4 carry any int parameters after h; only round rects, arcs, pixels, triangles and
	 * regions read them.
	 */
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
		case RecordingCanvas.CMD_SET_TEXT_STYLE:
			g.setTextStyle((FontMetrics) payload);
			break;
		case RecordingCanvas.CMD_TRANSLATE:
			g.translate(x, y);
			break;
		case RecordingCanvas.CMD_SET_COLOR:
			// The color travels in x.
			g.setColor(x);
			break;
		case RecordingCanvas.CMD_INTERSECT_CLIP:
			g.clipRect(x, y, w, h);
			break;
		case RecordingCanvas.CMD_SET_BOUNDS:
			// CMD_SET_BOUNDS pushes a clip, while CMD_INTERSECT_CLIP narrows the current one.
			g.pushClip(x, y, w, h);
			break;
		case RecordingCanvas.CMD_FILL_RECT:
			g.fillRect(x, y, w, h);
			break;
		case RecordingCanvas.CMD_FILL_ROUND_RECT:
			g.fillRoundRect(x, y, w, h, p1, p2);
			break;
		case RecordingCanvas.CMD_DRAW_IMAGE:
			g.drawImage((Image) payload, x, y, w);
			break;
		case RecordingCanvas.CMD_DRAW_LINE:
			g.drawLine(x, y, w, h);
			break;
		case RecordingCanvas.CMD_STROKE_RECT:
			g.strokeRect(x, y, w, h);
			break;
		case RecordingCanvas.CMD_STROKE_ROUND_RECT:
			g.strokeRoundRect(x, y, w, h, p1, p2);
			break;
		case RecordingCanvas.CMD_DRAW_STRING:
			g.drawString((String) payload, x, y, w);
			break;
		case RecordingCanvas.CMD_STROKE_ARC:
			g.strokeArc(x, y, w, h, p1, p2);
			break;
		case RecordingCanvas.CMD_FILL_ARC:
			g.fillArc(x, y, w, h, p1, p2);
			break;
		case RecordingCanvas.CMD_DRAW_PIXELS:
			// flag is read only by kind 15, p3 and p4 only by kind 17, and scale only by kind
			// 18.
			g.drawPixels((int[]) payload, x, y, w, h, p1, p2, flag);
			break;
		case RecordingCanvas.CMD_FILL_TRIANGLE:
			g.fillTriangle(x, y, w, h, p1, p2);
			break;
		case RecordingCanvas.CMD_DRAW_REGION:
			g.drawRegion((Image) payload, x, y, w, h, p1, p2, p3, p4);
			break;
		case RecordingCanvas.CMD_DRAW_IMAGE_SCALED:
			g.drawImageScaled((Image) payload, x, y, w, scale);
			break;
		default:
			break;
		}
	}
}
