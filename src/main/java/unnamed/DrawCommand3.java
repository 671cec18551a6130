package unnamed;

/**
 * One recorded drawing call, replayed later on a CanvasPainter by execute.
 */
public class DrawCommand3 {
	protected DrawCommand3() {}

	/** Lenh ve (1..18). */
	public int kind;
	/** Data lenh ve: font, anh, chuoi, mang diem... */
	public Object data;
	/** co kieu boolean. */
	public boolean arg0;
	public int arg1;
	public int arg2;
	public int arg3;
	public int arg4;
	public int arg5;
	public int arg6;
	public int arg7;
	public int arg8;
	/** Ti le. */
	public float arg9;

	/**
	 * kind picks the call and which fields it reads. data must have the type cast for that kind,
	 * or a ClassCastException is thrown. Unknown kinds do nothing.
	 */
	public void execute(CanvasPainter g) {
		switch (kind) {
		case 1:
			g.setTextStyle((FontMetrics) data);
			break;
		case 2:
			g.translate(arg1, arg2);
			break;
		case 3:
			g.setColor(arg1);
			break;
		case 4:
			g.clipRegion(arg1, arg2, arg3, arg4);
			break;
		case 5:
			g.pushClip(arg1, arg2, arg3, arg4);
			break;
		case 6:
			g.fillRect(arg1, arg2, arg3, arg4);
			break;
		case 7:
			g.fillRoundRect(arg1, arg2, arg3, arg4, arg5, arg6);
			break;
		case 8:
			g.drawImage((Image) data, arg1, arg2, arg3);
			break;
		case 9:
			g.drawLine(arg1, arg1, arg3, arg4);
			break;
		case 10:
			g.strokeRect(arg1, arg2, arg3, arg4);
			break;
		case 11:
			g.strokeRoundRect(arg1, arg2, arg3, arg4, arg5, arg6);
			break;
		case 12:
			g.drawText((String) data, arg1, arg2, arg3);
			break;
		case 13:
			g.strokeArc(arg1, arg2, arg3, arg4, arg5, arg6);
			break;
		case 14:
			g.fillArc(arg1, arg2, arg3, arg4, arg5, arg6);
			break;
		case 15:
			// arg0 is read only by kind 15, arg7 and arg8 only by kind 17, and arg9 only by kind
			// 18.
			g.drawPixels((int[]) data, arg1, arg2, arg3, arg4, arg5, arg6, arg0);
			break;
		case 16:
			g.fillTriangle(arg1, arg2, arg3, arg4, arg5, arg6);
			break;
		case 17:
			g.drawRegion((Image) data, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
			break;
		case 18:
			g.drawImageScaled((Image) data, arg1, arg2, arg3, arg9);
			break;
		default:
			break;
		}
	}
}
