/*
 * A layout container that draws its background as layered rectangles from an int array, as corner
 * tiles from a shared TileSet, or as both, at its offset position. setChartData installs these
 * sources and, when a tile set is named, sizes the element from the chosen frame. copy duplicates
 * the element, cloning the value array but sharing the tile set.
 */
package unnamed;

public class ChartElement extends LayoutContainer
  implements Renderable
{
  int[] values;
  TileSet chartData;
  int chartIndex;

  public ChartElement(Context2 ctxt, int type, int[] state, String name)
  {
    super(ctxt, type, state, name); }

  @Override
  public void render() {
    if (this.values != null) {
      // The position is state[31] plus state[7] horizontally and state[32] plus state[8]
      // vertically; the size is state[5] by state[6].
      GameUtil.drawLayeredRect(Downloader.graphics, this.state[31] + this.state[7], this.state[32] + this.state[8], this.state[5], this.state[6], this.values);
    }
    if (this.chartData != null) {
      GameUtil.drawCorners(Downloader.graphics, this.state[31] + this.state[7], this.state[32] + this.state[8], this.state[5], this.state[6], this.chartData, this.chartIndex);
    }
  }

  @Override
  public Widget2 copy(Context2 ctxt) {
    ChartElement newChart = new ChartElement(ctxt, 0, snapshotState(), this.name);
    copyTo(newChart);
    newChart.chartData = this.chartData;
    newChart.chartIndex = this.chartIndex;
    if (this.values != null) {
      // The array is cloned, so later edits to one element's values do not show in the copy.
      newChart.values = new int[this.values.length];
      System.arraycopy(this.values, 0, newChart.values, 0, newChart.values.length);
    }
    return newChart;
  }

  public void setChartData(int[] values, String chartDataName, int chartIndex) {
    this.values = values;
    if (chartDataName != null) {
      // The object stored under this name must be a TileSet, or the cast throws.
      this.chartData = ((TileSet)GameUtil.getGlobalObject(chartDataName));
      this.chartIndex = chartIndex;
      // Each size is twice the frame size: a frame 10 high and 16 wide sets state[14] to 20 and
      // state[16] to 32.
      this.state[14] = (this.chartData.getFrameHeight(chartIndex) * 2);
      this.state[16] = (this.chartData.getFrameWidth(chartIndex) * 2);
    }
  }
}
