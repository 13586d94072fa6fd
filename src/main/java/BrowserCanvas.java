/*
 * Shows the entries of the current folder as a centred list with a highlighted selection, and lets
 * the user walk into subfolders or open a file in ReaderCanvas. items keeps one listing per folder
 * level and depth picks the current one, while savedIndices remembers the entry chosen at each
 * level so that going back restores the selection and the title. Keys and taps change
 * selectedIndex, topIndex and selectedY and set slideOffset, which paint then eases back to zero.
 * A thread started in the constructor scrolls an overlong selected name back and forth and
 * repaints every 100 ms. When Settings.fullScreen is set, drawing goes through OffscreenBuffer
 * with width and height swapped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BrowserCanvas extends Canvas implements Runnable
{

  /**
   * Running top of the row being drawn, measured from just below the header.
   */
  private int drawY;
  /**
   * Pixel offset of the selected row from the topIndex row; drawItems highlights the row whose
   * drawY equals it, so it must stay a multiple of itemHeight.
   */
  private int selectedY;
  private int topIndex;
  private int selectedIndex;
  private int screenWidth;
  private int screenHeight;
  private int headerHeight;
  private int itemHeight;
  /**
   * One listing per folder level, indexed by depth, so nesting is limited to 10 levels; each row
   * is replaced by the FileUtil.listDirectory result when that level is loaded.
   */
  private String[][] items;
  /**
   * Index of the entry opened at each level, used to restore the selection and to title the child
   * level.
   */
  private int[] savedIndices;
  private int depth;
  private String currentPath;
  private Font regularFont;
  private Font boldFont;
  /**
   * Bold width of the selected name, measured in drawItems and used by run as the marquee bound.
   */
  private int itemTextWidth;
  /**
   * Left edge of an overflowing selected name, kept between 0 and screenWidth - itemTextWidth.
   */
  private int scrollX;
  private long lastClickTime;
  private boolean textOverflow;
  private boolean marqueeForward;

  private Thread animationThread;
  /**
   * Temporary vertical shift of the selected row after a move: minus itemHeight after moving down,
   * plus itemHeight after moving up.
   */
  private int slideOffset;

  private AccelSensor accelSensor;

  public BrowserCanvas()
  {
    this("/");
  }

  private BrowserCanvas(String startPath)
  {
    setFullScreenMode(true);

    regularFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    itemTextWidth = 0;

    items = new String[10][50];
    savedIndices = new int[10];

    scrollX = 0;
    depth = 0;
    drawY = 0;
    selectedY = 0;
    topIndex = 0;
    selectedIndex = 0;
    textOverflow = false;
    marqueeForward = true;
    lastClickTime = 0;
    currentPath = startPath;

    animationThread = new Thread(this);

    updateScreenSize();
    // Rows are 2 px taller than the plain font; drawing starts 1 px into each row.
    itemHeight = regularFont.getHeight() + 2;
    headerHeight = boldFont.getHeight() + 3;
    slideOffset = 0;

    accelSensor = new AccelSensor();
    // The thread starts before the first listing is loaded and runs for the life of the canvas.
    animationThread.start();
    loadItems();
  }

  /**
   * MARQUEE ANIMATION
   */
  public void run()
  {
    // Moves the name 2 px every 100 ms and turns at each end; e.g. a 200 px name on a 176 px
    // screen goes from 0 to -24 in 12 steps and back. A name narrower than the screen just flips
    // direction on each pass, leaving scrollX at 0.
    while (true)
    {
      if (marqueeForward)
      {
        if (scrollX > -((itemTextWidth) - screenWidth)) { scrollX -= 2; }
        else marqueeForward = !marqueeForward;
      }
      else
      {
        if (scrollX < 0) { scrollX += 2; }
        else marqueeForward = !marqueeForward;
      }
      try
      {
        Thread.sleep(100);
      }
      catch (Exception e)
      {}
      repaint();
    }
  }
  
  private void updateScreenSize()
  {
    if (Settings.fullScreen)
    {
      // Full-screen mode draws rotated, so the logical width is the canvas height and the
      // offscreen buffer is rebuilt at the new size.
      screenWidth = getHeight();
      screenHeight = getWidth();
      OffscreenBuffer.createBuffer(screenWidth, screenHeight);
    }
    else
    {
      screenWidth = getWidth();
      screenHeight = getHeight();
    }
  }

  public void paint(Graphics g)
  {
    // Called on every paint to re-assert full-screen mode.
    setFullScreenMode(true);

    if (Settings.fullScreen)
    {
      OffscreenBuffer.flushBuffer();
      drawItems(OffscreenBuffer.graphics);
      OffscreenBuffer.drawBuffer(g);
    }
    else
    {
      Theme.drawGradient(g, Theme.colorPrimary, Theme.colorSecondary, 0, 0, screenWidth, screenHeight);
      drawItems(g);
    }
  }

  private void drawItems(Graphics g)
  {
    // The list is drawn only at the root or when the sensor reports a matching sample.
    // Otherwise the splash text is shown.
    if (accelSensor.hasMatchingSample() || currentPath.equals("/"))
    {
      g.setFont(regularFont);
      // Shifts the origin below the header so that row positions start at 0; it is undone after
      // the loop.
      g.translate(0, headerHeight);
      drawY = 0;

      for (int i = topIndex; i < items[depth].length; i++)
      {
        if (drawY == selectedY)
        {
          // Draws the selected row displaced by slideOffset; the shift is removed at the end of
          // this branch so later rows keep their places.
          drawY += slideOffset;
          int gr1 = ColorUtil.channel(Theme.colorBackground, 'r');
          int gr2 = ColorUtil.channel(Theme.colorAccent, 'r');
          int gg1 = ColorUtil.channel(Theme.colorBackground, 'g');
          int gg2 = ColorUtil.channel(Theme.colorAccent, 'g');
          int gb1 = ColorUtil.channel(Theme.colorBackground, 'b');
          int gb2 = ColorUtil.channel(Theme.colorAccent, 'b');
          // The highlighted band is sized from the bold width of the selected name plus 1.
          int cx  = boldFont.stringWidth(items[depth][selectedIndex]) + 1;
          int ii, jj, gr, gg, gb, grey;

          if (Theme.colorBackground == Theme.colorAccent)
          {
            g.setColor(Theme.colorBackground);
            g.fillRect(0, drawY + 1, screenWidth, itemHeight);
          }
          else
          {
            for (ii = 0; ii < itemHeight; ii++)
            {
              for (jj = cx; jj < cx + itemHeight / 2; jj++)
              {
                // Interpolates each channel from background at row 0 to accent at the last row;
                // e.g. with itemHeight 14, red 0 to 130 gives 0 at ii 0, 60 at ii 6 and 130 at ii
                // 13.
                gr = gr1 + (ii - itemHeight + 1) * (gr2 - gr1) / (itemHeight - 1) + (gr2 - gr1);
                gg = gg1 + (ii - itemHeight + 1) * (gg2 - gg1) / (itemHeight - 1) + (gg2 - gg1);
                gb = gb1 + (ii - itemHeight + 1) * (gb2 - gb1) / (itemHeight - 1) + (gb2 - gb1);
                // Each row first gets a full-width grey line, the average of the three channels,
                // then a coloured line centred on the screen that widens by 2 px per row.
                grey = (gr + gg + gb) / 3;
                g.setColor(grey, grey, grey);
                g.drawLine(0, drawY + 1 + ii, screenWidth, drawY + 1 + ii);
                g.setColor(gr, gg, gb);
                g.drawLine(screenWidth / 2 - jj / 2 - ii, drawY + 1 + ii, screenWidth / 2 + jj / 2 + ii, drawY + 1 + ii);
              }
            }
          }
          g.setColor(Theme.colorDark);
          g.setFont(boldFont);

          // Overlong names are drawn left-aligned at scrollX so that the marquee can move them;
          // shorter ones are centred.
          itemTextWidth = boldFont.stringWidth(items[depth][i]);
          if (itemTextWidth < screenWidth)
          {
            textOverflow = false;
            g.drawString(items[depth][i], screenWidth / 2, drawY + 1, Graphics.HCENTER | Graphics.TOP);
          }
          else
          {
            textOverflow = true;
            g.drawString(items[depth][i], scrollX, drawY + 1, Graphics.LEFT | Graphics.TOP);
          }
          drawY -= slideOffset;
          drawY += itemHeight;
        }
        else
        {
          g.setColor(Theme.colorShadow);
          g.setFont(regularFont);
          g.drawString(items[depth][i], screenWidth / 2, drawY + 1, Graphics.HCENTER | Graphics.TOP);
          drawY += itemHeight;
        }
      } // for
      g.translate(0, -headerHeight);

      if (currentPath.equals("/"))
        Theme.drawTitleBar(g, Main.appName, "Выбор", "Назад");
      else
        Theme.drawTitleBar(g, items[depth - 1][savedIndices[depth - 1]], "Выбор", "Назад");

      if (hasPointerEvents()) Theme.drawNavArrows(g);

      if (slideOffset < 0)
      {
        // Eases the slide back toward 0 by one fifth of a row per frame, repainting until done;
        // e.g. itemHeight 15 goes -15, -12, -9, -6, -3, 0.
        slideOffset += itemHeight / 5;
        repaint();
      }
      if (slideOffset > 0)
      {
        slideOffset -= itemHeight / 5;
        repaint();
      }
    } // if
    else
    {
      Theme.drawSplashText(g);
    }
  }

  private void loadItems()
  {
    items[depth] = FileUtil.listDirectory(currentPath);
  }

  private void navigateUp()
  {
    // Going back from the root or from level 0 asks Main to destroy the app.
    if (currentPath.equals("/") || (depth == 0)) Main.instance.destroyApp(true);

    // Searches from before the trailing slash, so "/a/b/" gives index 2 and the parent path "/a/".
    int index = currentPath.lastIndexOf('/', currentPath.length() - 2);
    if (index != -1 && depth > 0)
    {
      currentPath = currentPath.substring(0, index + 1);
      --depth;
      // Restores the entry that was opened at the parent level, placing it at its row index with
      // topIndex reset to 0.
      selectedY = savedIndices[depth] * itemHeight;
      selectedIndex = savedIndices[depth];
      topIndex = 0;
    }
    else
    {
      currentPath = "/";
      selectedY = 0;
      selectedIndex = 0;
      topIndex = 0;
    }
  }

  private void openItem(int idx)
  {
    // An empty folder has nothing to open.
    if (items[depth].length == 0) return;
    // Entries ending in '/' are folders; any other entry is opened in a new ReaderCanvas.
    if (items[depth][idx].toLowerCase().endsWith("/"))
    {
      currentPath = currentPath + items[depth][idx];
      // Stores the chosen index before depth is raised, so navigateUp and the title bar can read
      // it at the parent level.
      savedIndices[depth] = idx;
      ++depth;
      loadItems();
      selectedIndex = 0;
      topIndex = 0;
      selectedY = 0;
    }
    else
    {
      final ReaderCanvas reader = new ReaderCanvas(accelSensor);
      if (items[depth][idx].equals("О программе"))
      {
        // The entry named "О программе" reads the bundled "/res/about" resource instead of a file
        // under currentPath.
        reader.open("/res/about", this, items[depth][idx]);
      }
      else
      {
        reader.open(currentPath + items[depth][idx], this, items[depth][idx]);
      }
      Main.instance.display.setCurrent(reader);
    }
  }

  public void keyPressed(int keyCode)
  {
    // Any key restarts the marquee from the left.
    scrollX = 0;
    marqueeForward = true;

    // rotation controls patch
    int gameAction = getGameAction(keyCode);
    gameAction = OffscreenBuffer.rotateKey(gameAction);

    if (keyCode == KeyCodes.KEY_LEFT_SOFT) { openItem(selectedIndex); }
    // Right soft key, clear and 0 all go back one level.
    if (keyCode == KeyCodes.KEY_RIGHT_SOFT || keyCode == KeyCodes.KEY_CLEAR || keyCode == KEY_NUM0) { navigateUp(); }
    
    if (keyCode == KEY_STAR)
    {
      // Star toggles rotated full-screen mode and recomputes the screen size at once, so the same
      // press already draws at the new size.
      Settings.fullScreen = !Settings.fullScreen;
      updateScreenSize();
    }

    switch (gameAction)
    {
      // Left and up both move up; right and down both move down.
      case UP:
      case LEFT:
      {
        moveUp();
        break;
      }
      case RIGHT:
      case DOWN:
      {
        moveDown();
        break;
      }
      case FIRE:
      {
        openItem(selectedIndex);
        break;
      }
    }
    accelSensor.handleEvent(keyCode);
    repaint();
  }

  protected void pointerPressed(int x, int y)
  {
    final int menuHeight = Theme.getBarHeight();

    // Taps are tested against fixed areas: bottom-left opens, bottom-right goes back, a band on
    // the right just above the bottom bar moves down, and the second band from the top on the
    // right moves up. Any other tap selects a row.
    if (x < menuHeight * 2 && y > screenHeight - menuHeight)
    {
      openItem(selectedIndex);
    } // select
    else if (y < screenHeight - menuHeight && y > screenHeight - menuHeight - menuHeight && x > screenWidth - menuHeight * 2)
    {
      moveDown();
    } // down
    else if (y > menuHeight && y < menuHeight + menuHeight && x > screenWidth - menuHeight * 2)
    {
      moveUp();
    } // up
    else if (x > screenWidth - menuHeight * 2 && y > screenHeight - menuHeight)
    {
      navigateUp();
    } // back
    else
    {
      int previousIndex = selectedIndex;

      // Rows are measured from the bar height. E.g. with bar 20, itemHeight 14 and topIndex 3, a
      // tap at y 50 gives yy 30, row 2, selectedIndex 5 and selectedY 28.
      final int yy = y - menuHeight;

      if ((yy > 0) && (yy < (items[depth].length - topIndex) * itemHeight))
      {
        selectedIndex = topIndex + yy / itemHeight;
        selectedY = (yy / itemHeight) * itemHeight;
      }

      // A second tap on the same row within 700 ms opens it.
      if ((System.currentTimeMillis() - lastClickTime) < 700 && previousIndex == selectedIndex) { openItem(selectedIndex); }
      lastClickTime = System.currentTimeMillis();
    }
    repaint();
  }

  public void keyRepeated(int keyCode)
  {
    keyPressed(keyCode);
  }

  private void moveDown()
  {
    if (items[depth].length > 0)
    {
      // Moving past the last entry wraps to the first entry and the top of the list.
      if (selectedIndex == items[depth].length - 1)
      {
        selectedY = 0;
        selectedIndex = 0;
        topIndex = 0;
      }
      else if (selectedIndex > (((screenHeight - 2 * headerHeight) / itemHeight) - 3))
      {
        if (selectedY >= (screenHeight - 2 * headerHeight) - 2 * itemHeight)
        {
          ++topIndex;
          ++selectedIndex;
        }
        else
        {
          ++selectedIndex;
          selectedY += itemHeight;
        }
      }
      else
      {
        selectedY += itemHeight;
        ++selectedIndex;
      }
      slideOffset = -itemHeight;
    }
  }

  private void moveUp()
  {
    if (items[depth].length > 0)
    { // in case the list is EMPTY
      if (selectedIndex == 0)
      {
        // Moving up from the first entry wraps to the last one. If the list is longer than the
        // screen, the window scrolls so the last entry stays visible: e.g. 20 items and 12 visible
        // rows give topIndex 9 and selectedY 10 * itemHeight.
        selectedIndex = items[depth].length - 1;
        if (items[depth].length > ((screenHeight - 2 * headerHeight) / itemHeight))
        {
          topIndex = items[depth].length - ((screenHeight - 2 * headerHeight) / itemHeight) + 1;
          selectedY = (items[depth].length - 1 - topIndex) * itemHeight;
        }
        else { selectedY = (items[depth].length - 1) * itemHeight; }
      }
      else if (((selectedY == 0) & (selectedIndex > 0)))
      {
        // With the highlight on the top visible row, the window scrolls up by one entry instead.
        --topIndex;
        --selectedIndex;
      }
      else if (selectedY > 0)
      {
        selectedY -= itemHeight;
        --selectedIndex;
      }
      slideOffset = itemHeight;
    }
  }
}
