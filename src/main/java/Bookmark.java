/**
 * Plain holder for one saved reading position: file path, index and offset.
 */
public final class Bookmark
{
  public String path;
  public int index;
  public int offset;

  protected Bookmark() {
  }
}
