/*
 * Root container that drives script callbacks for its widget tree through a ScriptVm in four
 * numbered phases. paint(phase) picks a handler name and a state slot for the phase, gathers
 * widgets, handler ids and stage codes into three parallel Vectors, and copies them into the
 * per-phase rows at index phase-1 through storeChildEntries. It then calls the named handler with
 * those rows registered as VM objects. Phase 4 draws the tree through paintItem instead, or calls
 * refreshAll when pinned. setFocusedChild tracks one focused widget and reports focus changes to
 * each widget's state[23] handler.
 */
package unnamed;

import java.util.Vector;

public class ContainerWidget extends LayoutContainer {
  public static Widget2 focusItem;
  public static Widget2 rootItem;
  public static boolean paintFlag;
  public static int screenWidth;
  public static int screenHeight;
  public static int childCountC;
  public static int childCountD;
  public static boolean focusPending;
  public static int paintCounter;
  public String eventNameOne;
  public String eventNameThree;
  public String eventName;
  public String eventNameTwo;
  /**
   * Stage code for each phase-4 entry, parallel to row 3 of childItems: addPaintEntries writes 0
   * for entries before the children and 2 for the state[35] entry after them, with codes from
   * collectByStage in between.
   */
  int[] childStages;
  public Widget2 focusedWidget;
  public boolean selected;
  public boolean needsLayout;
  public boolean scrollable;
  /**
   * Indexed by phase-1, so the four rows serve phases 1 to 4; storeChildEntries replaces a whole
   * row, and its length is passed to the script handler as the entry count.
   */
  Object[][] childItems;
  /**
   * Each element is the widget's own state array object, so the row reflects later changes to that
   * state.
   */
  Object[][] childStates;
  int[][] childHandlers;
  /**
   * Starts true so the first phase-4 paint collects entries; invalidatePaint sets it again, and
   * paint clears it after rebuilding.
   */
  boolean needsRepaint;
  /**
   * Scratch buffer that every clipped paintItem call fills through computeBounds, in the left,
   * top, width, height order that pushClip takes.
   */
  private int[] savedBounds;
  public boolean fixed;

  public ContainerWidget(final Context2 context, final int type, final int[] attributes, final boolean fixed, final String name) {
    super(context, type, attributes, name);
    this.childItems = new Object[4][];
    this.childStates = new Object[4][];
    this.childHandlers = new int[4][];
    this.needsRepaint = true;
    this.savedBounds = new int[4];
    this.fixed = fixed;
  }

  /**
   * Appends this container's own entries around those added by collectByStage. In phase 4 the
   * state[34] handler goes first with stage 0 and the state[35] handler goes last with stage 2. In
   * any phase the given handler is added when it is positive and the container is touchable. This
   * method adds stages only in phase 4.
   */
  private void addPaintEntries(
      final int phase,
      final int handler,
      final Vector widgets,
      final Vector handlers,
      final Vector stages) {
    if (phase == 4) {
      final int[] values = this.state;
      if (values[34] > 0) {
        widgets.addElement(this);
        handlers.addElement(new Integer(this.state[34]));
        stages.addElement(new Integer(0));
      }
    }

    if (handler > 0 && this.touchable) {
      widgets.addElement(this);
      handlers.addElement(new Integer(handler));

      if (phase == 4) {
        stages.addElement(new Integer(0));
      }
    }

    this.collectByStage(phase, widgets, handlers, stages);

    if (phase == 4) {
      final int[] values = this.state;
      if (values[35] > 0) {
        widgets.addElement(this);
        handlers.addElement(new Integer(this.state[35]));
        stages.addElement(new Integer(2));
      }
    }
  }

  /**
   * Walks from the given widget up through parent links and adds each widget whose state[19]
   * handler is positive, so entries run innermost first; a null widget adds nothing.
   */
  private void collectAncestorEntries(final Widget2 widget, final Vector widgets, final Vector handlers) {
    if (widget != null) {
      if (widget.state[19] > 0) {
        widgets.addElement(widget);
        handlers.addElement(new Integer(widget.state[19]));
      }

      final LayoutContainer parent = widget.parent;

      if (parent != null) {
        this.collectAncestorEntries(parent, widgets, handlers);
      }
    }
  }

  /**
   * Draws one subtree in a fixed order: layer 0 or the state[34] handler, render() for Renderable
   * widgets, layer 1 or state[20], the children (or refreshAll for a pinned container), then layer
   * 2 or state[35]. A widget that is not touchable, or is locked, is skipped together with its
   * whole subtree.
   */
  private void paintItem(final Widget2 widget, final CanvasPainter painter) {
    if (widget.touchable) {
      if (!widget.isLocked()) {
        // The clip is read before any change so that it can be reapplied with pushClip at the end,
        // after this widget's own clip.
        final int clipLeft = painter.getClipLeft();
        final int clipTop = painter.getClipTop();
        final int clipWidth = painter.getClipWidth();
        final int clipHeight = painter.getClipHeight();
        boolean clipped = false;

        if (widget.isClipping()) {
          widget.computeBounds(this.savedBounds);
          final int[] bounds = this.savedBounds;
          painter.pushClip(bounds[0], bounds[1], bounds[2], bounds[3]);
          clipped = true;
        }

        final ScriptVm vm = this.host.runtime;
        // Reuses the widget's paintArgs array as the argument buffer: [0] is state[33] and [1] is the
        // painter's VM slot.
        final int[] args = widget.paintArgs;
        args[0] = widget.state[33];
        args[1] = vm.addObject(painter);

        if (widget.layer0 != null) {
          widget.drawLayer(painter, 0);
        } else {
          final int handler = widget.state[34];

          if (handler > 0) {
            vm.callFunction(handler, args);
          }
        }

        if (widget instanceof Renderable) {
          ((Renderable) widget).render();
        }

        if (widget.layer1 != null) {
          widget.drawLayer(painter, 1);
        } else {
          final int handler = widget.state[20];
          if (handler > 0) {
            vm.callFunction(handler, args);
          }
        }

        if (widget instanceof LayoutContainer) {
          final LayoutContainer container = (LayoutContainer) widget;
          if (container.pinned) {
            container.refreshAll();
          } else {
            final int count = container.children.size();

            for (int index = 0; index < count; ++index) {
              this.paintItem((Widget2) container.children.elementAt(index), painter);
            }
          }
        }

        if (widget.layer2 != null) {
          widget.drawLayer(painter, 2);
        } else {
          final int handler = widget.state[35];
          if (handler > 0) {
            vm.callFunction(handler, args);
          }
        }

        // Frees the painter slot registered above; all three handler calls share it, so it can
        // only be released after layer 2.
        vm.release(args[1]);

        // Restore the clip that was active before this widget.
        if (clipped) {
          painter.pushClip(clipLeft, clipTop, clipWidth, clipHeight);
        }
      }
    }
  }

  /**
   * Sets enabled to the focus flag. When state[23] holds a handler, calls it under the VM lock
   * with state[33], then 0 for focused or 1 for unfocused, then four zeros.
   */
  private void setItemFocus(final Widget2 widget, final boolean focused) {
    widget.enabled = focused;

    final int value = focused ? 0 : 1;
    if (widget.state[23] != 0) {
      synchronized (host.runtime) {
        final ScriptVm vm = this.host.runtime;
        final int[] args = new int[6];
        final int[] values = widget.state;
        final int function = values[23];
        args[0] = values[33];
        args[1] = value;
        args[2] = 0;
        args[3] = 0;
        args[4] = 0;
        args[5] = 0;
        vm.callFunction(function, args);
      }
    }
  }

  public void invalidatePaint() {
    this.needsRepaint = true;
  }

  @Override
  public void translate(int x, int y) {
    // Shifts the offsets in state[7] and state[8] by x and y, and passes the shifted
    // state[3]/state[4] position to setPosition.
    int[] values = this.state;
    values[7] += x;
    values[8] += y;
    this.setPosition(values[3] + x, values[4] += y);
  }

  /**
   * True when the widget is the focused one or any ancestor of it, found by following parent
   * links; false when nothing is focused.
   */
  public boolean containsFocus(final Widget2 widget) {
      final Widget2 focused = this.focusedWidget;
      if (focused != null) {
          if (widget == focused) {
              return true;
          }

          for (Widget2 ancestor = focused.parent; ancestor != null; ancestor = ancestor.parent) {
              if (ancestor == widget) {
                  return true;
              }
          }
      }

      return false;
  }

  public Context2 getForm() {
    return this.host;
  }

  /**
   * The phase selects the handler: 1 uses eventNameOne and state[18], 2 uses eventNameTwo and
   * state[21], 3 uses eventNameThree and state[19], and 4 uses eventName and state[20]. Any other
   * phase leaves handlerName null, so no handler is called.
   */
  public void paint(final int phase, final boolean forceAll) {
    final Vector widgets = new Vector();
    final Vector handlers = new Vector();
    final Vector stages = new Vector();
    final int slot = phase - 1;
    String handlerName = null;
    int handler = 0;

    if (phase != 1) {
      if (phase != 2) {
        if (phase != 3) {
          if (phase == 4) {
            if (!this.touchable) {
              return;
            }

            handlerName = null;
            ++paintCounter;

            // Logs diagnostics on every 200th phase-4 paint, counted across all instances through
            // the static counter.
            if (paintCounter % 200 == 0) {
              final StringBuilder message = new StringBuilder();
              message.append("[GWPAINT] jp=");
              message.append(this.pinned);
              message.append(" fp=");
              message.append(this.state[20]);
              message.append(" fn=");
              message.append(this.eventName);
              message.append(" kids=");
              message.append(this.children.size());
              message.append(" xywh=");
              message.append(this.state[3]);
              message.append(",");
              message.append(this.state[4]);
              message.append(",");
              message.append(this.state[5]);
              message.append(",");
              message.append(this.state[6]);
              System.out.println(message.toString());
            }

            if (this.pinned) {
              this.refreshAll();
            } else {
              handlerName = this.eventName;
              handler = this.state[20];
            }
          }
        } else {
          // Phase 3 returns early when forceAll is set with no pending layout, or when the
          // container is not touchable. Its entries are the focused widget's ancestor chain with
          // state[19] handlers. The stages vector stays empty, and storeChildEntries reads it only
          // in phase 4.
          if (forceAll && !this.needsLayout || !this.touchable) {
            return;
          }

          handlerName = this.eventNameThree;
          handler = this.state[19];
          this.collectAncestorEntries(this.focusedWidget, widgets, handlers);
          this.storeChildEntries(phase, widgets, handlers, stages, slot);
        }
      } else {
        handlerName = this.eventNameTwo;
        handler = this.state[21];
      }
    } else {
      handlerName = this.eventNameOne;
      handler = this.state[18];
    }

    // Phase 4 rebuilds its entries only while needsRepaint is set and then clears the flag, so two
    // paint(4, ...) calls without invalidatePaint collect once. Phases 1 and 2 rebuild on every
    // call.
    if (phase == 4 && this.needsRepaint) {
      this.addPaintEntries(phase, handler, widgets, handlers, stages);
      this.storeChildEntries(phase, widgets, handlers, stages, slot);
      this.needsRepaint = false;
    } else if (phase == 1 || phase == 2) {
      this.addPaintEntries(phase, handler, widgets, handlers, stages);
      this.storeChildEntries(phase, widgets, handlers, stages, slot);
    }

    // Handlers run under the VM lock. With no children the handler gets three empty arrays and a
    // count of 0. Otherwise it gets the stored row arrays and their length, and it is not called
    // when the stored row is null or empty.
    if (handlerName != null) {
      final ScriptVm vm = this.host.runtime;
      if (phase == 4) {
        synchronized (vm) {
          this.paintItem(this, Downloader.graphics);
        }
      } else if (this.children.size() == 0) {
        synchronized (vm) {
          vm.callByName(handlerName, new int[] {this.state[33], vm.addObject(new Object[0]), vm.addObject(new Object[0]), vm.addObject(new int[0]), 0});
        }
      } else {
        final Object[] stored = this.childItems[slot];

        if (stored != null && stored.length > 0) {
          if (phase == 4) {
            synchronized (vm) {
              vm.callByName(handlerName, new int[] {this.state[33], vm.addObject(this.childItems[slot]), vm.addObject(this.childStates[slot]), vm.addObject(this.childHandlers[slot]), vm.addObject(this.childStages), this.childItems[slot].length});
            }
          } else {
            synchronized (vm) {
              vm.callByName(handlerName, new int[] {this.state[33], vm.addObject(this.childItems[slot]), vm.addObject(this.childStates[slot]), vm.addObject(this.childHandlers[slot]), this.childItems[slot].length});
            }
          }
        }
      }
    }
  }

  public boolean isFixed() {
    return this.fixed;
  }

  /**
   * Replaces the slot's arrays with copies of the parallel vectors, which must have equal lengths.
   * Stages are rebuilt only in phase 4.
   */
  public void storeChildEntries(
      final int phase,
      final Vector widgets,
      final Vector handlers,
      final Vector stages,
      final int slot) {
    // Fresh arrays of exactly count elements replace the row, so entries from an earlier call
    // never remain.
    final int count = widgets.size();
    this.childItems[slot] = new Object[count];
    this.childStates[slot] = new Object[count];
    this.childHandlers[slot] = new int[count];
    final ScriptVm vm = this.host.getVm();
    if (phase == 4) {
        this.childStages = new int[count];
    }

    synchronized (vm) {
      for (int index = 0; index < count; ++index) {
          final Widget2 widget = (Widget2) widgets.elementAt(index);
          this.childItems[slot][index] = widget;
          this.childStates[slot][index] = widget.state;
          // Unboxes the Integer element, so handlers must hold only Integers.
          this.childHandlers[slot][index] = (Integer) handlers.elementAt(index);

          if (phase == 4) {
              // In phase 4, stages must hold at least count elements in the same order as widgets.
              this.childStages[index] = (Integer) stages.elementAt(index);
          }
      }
    }
  }

  public void setSelected(final boolean selected) {
    this.selected = selected;
  }

  /**
   * Ignores null. When a widget was already focused, asks the new widget's parent to
   * moveChildTo(previous, widget), then tells the old widget it lost focus before telling the new
   * one it gained it. Refocusing the same widget sends both notices to it.
   */
  public void setFocusedChild(final Widget2 widget) {
    if (widget != null) {
      final Widget2 previous = this.focusedWidget;
      this.focusedWidget = widget;

      if (previous != null) {
          final LayoutContainer parent = widget.parent;
          if (parent != null) {
            parent.moveChildTo(previous, widget);
          }
      }

      if (previous != null) {
        this.setItemFocus(previous, false);
      }

      this.setItemFocus(this.focusedWidget, true);
    }
  }
}
