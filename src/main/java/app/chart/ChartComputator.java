/*
 * Maps between a chart's data coordinates (a Viewport) and the pixel content rectangle, and keeps
 * the current viewport inside a maximum viewport while holding it to a minimum size set by
 * maxZoom. setMaximumViewport and setMaxZoom recompute that minimum width and height. Every setter
 * of the current viewport (setCurrentViewport, applyViewport, moveViewportTo, setMaxZoom) goes
 * through constrainViewport, which then notifies the listener. In the viewport, top is larger than
 * bottom, while pixel y grows downward, so vertical conversions flip sign.
 */
package app.chart;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import lecho.lib.hellocharts.model.Viewport;

import lecho.lib.hellocharts.listener.DummyVieportChangeListener;
import lecho.lib.hellocharts.listener.ViewportChangeListener;

public class ChartComputator
{
  /**
   * The minimum viewport size is the maximum size divided by this value, e.g. maximum width 100 at
   * zoom 20 allows a width down to 5.
   */
  protected float maxZoom = 20.0F;
  protected Rect contentRect = new Rect();
  protected Rect scratchRect = new Rect();
  protected Rect fullRect = new Rect();
  protected Viewport currentViewport = new Viewport();
  protected Viewport maximumViewport = new Viewport();
  /**
   * Starts as a no-op listener so constrainViewport can notify without a null check;
   * setViewportListener keeps this by replacing null.
   */
  protected ViewportChangeListener viewportListener = new DummyVieportChangeListener();
  protected float minViewportWidth;
  protected float minViewportHeight;
  protected int contentWidth;
  protected int contentHeight;
  
  private void updateMinViewportSize()
  {
    this.minViewportWidth = (this.maximumViewport.width() / this.maxZoom);
    this.minViewportHeight = (this.maximumViewport.height() / this.maxZoom);
  }
  
  /**
   * Gives the pixel size the whole maximum viewport would span at the current zoom, e.g. maximum
   * width 100, current width 25 and content width 400 give 1600.
   */
  public void computeZoomPixels(Point point)
  {
    point.set((int)(this.maximumViewport.width() * this.contentRect.width() / this.currentViewport
      .width()), (int)(this.maximumViewport.height() * this.contentRect.height() / this.currentViewport.height()));
  }
  
  // Grows the requested viewport to the minimum size, then clamps it to the maximum viewport.
  public void constrainViewport(float left, float top, float right, float bottom)
  {
    float width = right - left;
    // Top minus bottom, because top holds the larger value.
    float height = top - bottom;
    // A too-narrow request is widened to the minimum from its left edge, then shifted back if it
    // leaves the maximum bounds: with minimum 5, bounds 0..100 and request 98..99, right becomes
    // 103, so the result is 95..100.
    if (width < this.minViewportWidth)
    {
      right = this.minViewportWidth;
      right += left;
      if (left < this.maximumViewport.left)
      {
        left = this.maximumViewport.left;
        right = this.minViewportWidth + left;
      }
      else if (right > this.maximumViewport.right)
      {
        right = this.maximumViewport.right;
        left = right - this.minViewportWidth;
      }
    }
    // Same as the width case, but the minimum height is anchored at top and grows downward.
    if (height < this.minViewportHeight)
    {
      bottom = top - this.minViewportHeight;
      if (top > this.maximumViewport.top)
      {
        top = this.maximumViewport.top;
        bottom = top - this.minViewportHeight;
      }
      else if (bottom < this.maximumViewport.bottom)
      {
        bottom = this.maximumViewport.bottom;
        top = this.minViewportHeight + bottom;
      }
    }
    // The final clamp also cuts a request larger than the maximum viewport down to it.
    this.currentViewport.left = Math.max(this.maximumViewport.left, left);
    this.currentViewport.top = Math.min(this.maximumViewport.top, top);
    this.currentViewport.right = Math.min(this.maximumViewport.right, right);
    this.currentViewport.bottom = Math.max(this.maximumViewport.bottom, bottom);
    // The listener receives the live currentViewport object, which later calls overwrite.
    this.viewportListener.onViewportChanged(this.currentViewport);
  }
  
  public int getContentHeight()
  {
    return this.contentHeight;
  }
  
  public int getContentWidth()
  {
    return this.contentWidth;
  }
  
  public Rect getContentRect()
  {
    return this.contentRect;
  }
  
  public Viewport getCurrentViewport()
  {
    return this.currentViewport;
  }
  
  public float getMaxZoom()
  {
    return this.maxZoom;
  }
  
  public Viewport getMaximumViewport()
  {
    return this.maximumViewport;
  }
  
  public Viewport getVisibleViewport()
  {
    return this.currentViewport;
  }
  
  public boolean pixelToViewport(float x, float y, PointF dest)
  {
    // Returns false and leaves dest untouched for a point outside contentRect.
    if (!this.contentRect.contains((int)x, (int)y)) {
      return false;
    }
    x = this.currentViewport.left + (x - this.contentRect.left) * this.currentViewport.width() / this.contentRect.width();
    // The offset from the bottom pixel edge is divided by the negative height to flip the axis:
    // with rect bottom 400 and height 400, viewport bottom 0 and height 10, y = 100 gives (100 -
    // 400) * 10 / -400 = 7.5.
    y = this.currentViewport.bottom + (y - this.contentRect.bottom) * this.currentViewport.height() / -this.contentRect.height();
    dest.set(x, y);
    return true;
  }
  
  public void resetContentRect()
  {
    // Restores both working rects to the margin-inset area stored by setChartDimensions.
    this.scratchRect.set(this.fullRect);
    this.contentRect.set(this.fullRect);
  }
  
  public void setChartDimensions(int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom)
  {
    this.contentWidth = width;
    this.contentHeight = height;
    // The view minus its margins, e.g. 400 by 300 with margins of 10 gives (10, 10, 390, 290).
    this.fullRect.set(marginLeft, marginTop, width - marginRight, height - marginBottom);
    this.scratchRect.set(this.fullRect);
    this.contentRect.set(this.fullRect);
  }
  
  public void setCurrentViewport(float left, float top, float right, float bottom)
  {
    constrainViewport(left, top, right, bottom);
  }
  
  public void applyViewport(Viewport viewport)
  {
    constrainViewport(viewport.left, viewport.top, viewport.right, viewport.bottom);
  }
  
  public void setMaximumViewport(float left, float top, float right, float bottom)
  {
    this.maximumViewport.set(left, top, right, bottom);
    updateMinViewportSize();
  }
  
  public void applyMaximumViewport(Viewport viewport)
  {
    setMaximumViewport(viewport.left, viewport.top, viewport.right, viewport.bottom);
  }
  
  public void setMaxZoom(float zoom)
  {
    // A zoom below 1 would make the minimum size exceed the maximum viewport, so it is raised to
    // 1.
    if (zoom < 1.0F) {
      zoom = 1.0F;
    }
    this.maxZoom = zoom;
    updateMinViewportSize();
    // Reapplies the current viewport so it meets the new minimum size.
    applyViewport(this.currentViewport);
  }
  
  public void setViewportListener(ViewportChangeListener listener)
  {
    if (null == listener) {
      listener = new DummyVieportChangeListener();
    }
    this.viewportListener = listener;
  }
  
  public void moveViewportTo(float left, float top)
  {
    float width = this.currentViewport.width();
    float height = this.currentViewport.height();
    // Keeps the current size and clamps the new corner so the whole viewport fits: with bounds
    // 0..100 and width 20, a left of 90 becomes 80.
    left = Math.max(this.maximumViewport.left, Math.min(left, this.maximumViewport.right - width));
    top = Math.max(this.maximumViewport.bottom + height, Math.min(top, this.maximumViewport.top));
    constrainViewport(left, top, width + left, top - height);
  }
}
