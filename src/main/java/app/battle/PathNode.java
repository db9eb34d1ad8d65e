/*
 * Represents one cell in a grid path search, storing its coordinates, the cost accumulated from
 * its parent chain, a priority derived from that cost, and a parent link for walking the path
 * back. Equality and hashing use only the coordinates.
 */
package app.battle;

public final class PathNode
{
    public short x;
    public short y;
    public short cost;
    public short priority;
    public PathNode parent;

    public PathNode(int posX, int posY, int c, PathNode parent)
    {
        x = (short)posX;
        y = (short)posY;
        this.parent = parent;
        // A root node starts at cost zero. Otherwise the step cost c is added to the parent's
        // cost. For example, parent cost 4 with c 2 gives cost 6 and priority 7.
        if(parent != null)
            cost = (short)(parent.cost + c);
        else
            cost = 0;
        updatePriority();
    }

    public final boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(!(o instanceof PathNode))
            return false;
        PathNode sn = (PathNode)o;
        return x == sn.x && y == sn.y;
    }

    public final int hashCode()
    {
        return 31 * x + y;
    }

    public final void updatePriority()
    {
        priority = (short)(1 + cost);
    }

    public final boolean isAt(int posX, int posY)
    {
        return x == posX && y == posY;
    }
}
