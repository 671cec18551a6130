/*
 * Draws an integer as a row of glyphs from a TileSet fetched by name. setSpriteData picks the tile
 * set and style, setText parses and formats the number, and render draws it at the sum of three
 * state entries per axis. setSpriteData must come before setText, because showSign is read only
 * while formatting.
 */
package unnamed;

public class NumberSprite extends Widget2 implements Renderable {
   TileSet sprite;
   String text;
   int number;
   int positiveTile;
   int negativeTile;
   int spacing;
   int anchor;
   boolean showSign;

   public NumberSprite(Context2 screen, int id, int[] attrs, String name) {
      super(screen, id, attrs, name);
   }

   public void render() {
      if (this.sprite != null && this.text != null) {
         // Negative numbers pass negativeTile instead of positiveTile, so the two can be drawn
         // differently. This matters when showSign is off and the text holds only the magnitude.
         if (this.number >= 0) {
            GameUtil.drawGlyphString(Downloader.graphics, this.sprite, this.positiveTile, this.text, this.state[31] + this.state[7] + this.state[9], this.state[32] + this.state[8] + this.state[10], this.spacing, this.anchor);
         } else {
            GameUtil.drawGlyphString(Downloader.graphics, this.sprite, this.negativeTile, this.text, this.state[31] + this.state[7] + this.state[9], this.state[32] + this.state[8] + this.state[10], this.spacing, this.anchor);
         }
      }
   }

   public void setSpriteData(String name, boolean showSign, int positiveTile, int negativeTile, int spacing, int anchor) {
      if (name != null) {
         // A null name leaves every setting unchanged, including showSign.
         this.sprite = (TileSet) GameUtil.getGlobalObject(name);
         this.positiveTile = positiveTile;
         this.negativeTile = negativeTile;
         this.spacing = spacing;
         this.anchor = anchor;
         this.showSign = showSign;
      }

   }

   public void setText(String text) {
      this.text = text;
      if (text != null) {
         // Non-numeric text makes parseInt throw after text has already been replaced by the raw
         // string. Examples: "7" gives "+7" with showSign and "7" without; "-5" gives "-5" or "5".
         this.number = Integer.parseInt(text);
         if (this.number >= 0) {
            if (this.showSign) {
               this.text = "+" + this.number;
            } else {
               this.text = "" + this.number;
            }
         } else if (this.showSign) {
            this.text = "-" + -this.number;
         } else {
            this.text = "" + -this.number;
         }
      }

   }

   public Widget2 copy(Context2 screen) {
      // The copy starts from a state snapshot and the base fields via copyTo, then takes these
      // fields; the tile set reference is shared with the original.
      NumberSprite result = new NumberSprite(screen, 0, this.snapshotState(), this.name);
      this.copyTo(result);
      result.sprite = this.sprite;
      result.text = this.text;
      result.number = this.number;
      result.positiveTile = this.positiveTile;
      result.negativeTile = this.negativeTile;
      result.spacing = this.spacing;
      result.anchor = this.anchor;
      result.showSign = this.showSign;
      return result;
   }
}
