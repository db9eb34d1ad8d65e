/*
 * Holds one grid cell of a chain linked back through parent, where depth is the parent's depth
 * plus offset (0 with no parent) and end is always depth + 1.
 */
package b;

public class Node
{
  public Node(int x, int y, int offset, Node parent)
  {
    col = (short)x;
    row = (short)y;
    this.parent = parent;
    if (parent != null)
      depth = (short)(parent.depth + offset);
    setEnd();
  }

  /**
   * Only col and row are compared, so nodes reached by different paths or depths count as equal.
   */
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (!(other instanceof Node))
      return false;
    Node node = (Node)other;
    if (col != node.col)
      return false;
    if (row != node.row)
      return false;
    return true;
  }

  private void setEnd()
  {
    end = (short)(depth + 1);
  }

  public boolean matches(int col, int row)
  {
    return (this.col == col) && (this.row == row);
  }
  
  public short col;
  public short row;
  public short depth;
  public short end;
  public Node parent;
}
