/*
 * Holds one node of a screen-space navigation graph and runs cost-ordered searches over the shared
 * static nodes array. load fills packed coordinates and neighbor indexes. updateScreenCoords
 * converts the position to a column and row, reprojects it, and fills edge costs from Manhattan
 * distances. nearest maps a screen point to a node, and findPath searches using parentIndex and
 * pathCost stored on the nodes themselves, so each search overwrites the previous one's state.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class MapNode
{
    public short screenX;
    public short screenY;
    public short column;
    public short row;
    /**
     * Cost of the edge to the neighbor at the same position in neighbors; load allocates it at
     * zeros and only updateScreenCoords fills it.
     */
    private short[] edgeCosts;
    /**
     * Search scratch state, holding the cost from the start and the predecessor's moveCode,
     * cleared at the start of every findPath call.
     */
    private short pathCost;
    public byte moveCode;
    private byte parentIndex;
    public byte[] neighbors;
    public byte neighborCount;
    public static short searchCounter;
    public static MapNode[] nodes;

    public final void load(DataInputStream dataStream, byte moveCode)
        throws IOException
    {
        int packed = dataStream.readInt();
        // The packed int holds x in bits 12–23 and y in bits 0–11; for 0x00A014 this gives x 10
        // and y 20.
        screenX = (short)(packed >> 12 & 0xfff);
        screenY = (short)(packed & 0xfff);
        this.moveCode = moveCode;
        // The count is read as a short and truncated to a byte; each neighbor entry is an index
        // into nodes.
        neighborCount = (byte)dataStream.readShort();
        neighbors = new byte[neighborCount];
        edgeCosts = new short[neighborCount];
        for (short index = 0; index < neighborCount; index++)
        {
            neighbors[index] = (byte)(dataStream.readByte() & 0xff);
        }

    }

    public final void updateScreenCoords()
    {
        column = Actor.toColumn(screenX, screenY);
        row = Actor.toRow(screenX, screenY);
        // Reprojects the grid cell isometrically: row 3, column 1 gives x 40 plus dialogTicks and
        // y 40 plus dialogOffset plus 10.
        screenX = (short)(20 * (row - column) + BattleScreen.dialogTicks);
        screenY = (short)(10 * (row + column) + BattleScreen.dialogOffset + 10);
        // A neighbor not yet reprojected is measured at its old spot, which that neighbor's own
        // call corrects through the loop below.
        for (int index = 0; index < neighborCount; index++)
        {
            MapNode neighbor = nodes[neighbors[index]];
            edgeCosts[index] = (short)Unit2.manhattanDistance(screenX, screenY, neighbor.screenX, neighbor.screenY);
        }
        // Incoming edges from every node that lists this one are refreshed too, so one call per
        // node in any order leaves every edge cost measured between final positions.
        for (int other = 0; other < nodes.length; other++)
        {
            MapNode node = nodes[other];
            for (int index = 0; index < node.neighborCount; index++)
            {
                if (nodes[node.neighbors[index]] == this)
                {
                    node.edgeCosts[index] = (short)Unit2.manhattanDistance(node.screenX, node.screenY, screenX, screenY);
                }
            }
        }

    }

    public static final MapNode nearest(int screenX, int screenY)
    {
        MapNode closestNode = null;
        int minDistance = 0x7fffffff;
        int count = nodes.length;
        for (int index = 0; index < count; index++)
        {
            MapNode node = nodes[index];
            int distance = Unit2.manhattanDistance(node.screenX, node.screenY, screenX, screenY);
            if (distance < minDistance)
            {
                minDistance = distance;
                closestNode = node;
            }
        }

        return closestNode;
    }

    // Best-first search over the node graph; returns the node codes from start to end, or null if unreachable
    public static final byte[] findPath(byte startIndex, byte endIndex)
    {
        Vector path = null;
        byte pathCodes[] = null;
        if (startIndex < 0 || startIndex >= nodes.length || endIndex < 0 || endIndex >= nodes.length)
        {
            return null;
        }
        for (int index = 0; index < nodes.length; index++)
        {
            nodes[index].parentIndex = -1;
            nodes[index].pathCost = 0;
        }

        Vector open = new Vector();
        Vector closed = new Vector();
        nodes[startIndex].pathCost = 0;
        open.addElement(nodes[startIndex]);
        while (open.size() > 0) 
        {
            // The open list is kept ascending by pathCost, so its first element is the cheapest
            // frontier node.
            MapNode current = (MapNode)open.firstElement();
            open.removeElementAt(0);
            if (current.equals(nodes[endIndex]))
            {
                path = new Vector();
                // parentIndex holds a predecessor's moveCode used as an index into nodes, so each
                // moveCode must equal its node's position in nodes; the start keeps -1 and ends
                // the walk.
                while (current.parentIndex != -1) 
                {
                    path.insertElementAt(current, 0);
                    current = nodes[current.parentIndex];
                }
                path.insertElementAt(current, 0);
                break;
            }
            if (current.neighbors == null)
            {
                continue;
            }
            for (int index = 0; index < current.neighbors.length; index++)
            {
                MapNode neighbor = nodes[current.neighbors[index]];
                short nextCost = (short)(current.edgeCosts[index] + current.pathCost);
                MapNode existingNeighbor = null;
                int openIndex;
                // A node already on the open list is re-parented and re-sorted only when this
                // route is strictly cheaper.
                if ((openIndex = open.indexOf(neighbor)) >= 0)
                {
                    existingNeighbor = (MapNode)open.elementAt(openIndex);
                    if (nextCost < existingNeighbor.pathCost)
                    {
                        existingNeighbor.parentIndex = current.moveCode;
                        existingNeighbor.pathCost = nextCost;
                        open.removeElementAt(openIndex);
                        insertSorted(open, existingNeighbor);
                    }
                    continue;
                }
                existingNeighbor = null;
                int closedIndex;
                // Expanded nodes are left untouched; only nodes seen for the first time get a
                // parent and cost and are queued.
                if ((closedIndex = closed.indexOf(neighbor)) >= 0)
                {
                    existingNeighbor = (MapNode)closed.elementAt(closedIndex);
                } else
                {
                    neighbor.parentIndex = current.moveCode;
                    neighbor.pathCost = nextCost;
                    open.removeElement(null);
                    closed.removeElement(null);
                    insertSorted(open, neighbor);
                }
            }

            closed.addElement(current);
        }
        if (path != null)
        {
            // The result lists moveCodes from start to end inclusive, and has one entry when start
            // equals end.
            int pathLength = path.size();
            pathCodes = new byte[pathLength];
            for (int index = 0; index < pathLength; index++)
            {
                MapNode node = (MapNode)path.elementAt(index);
                pathCodes[index] = node.moveCode;
            }

        }
        return pathCodes;
    }

    private static final void insertSorted(Vector nodeList, MapNode newNode)
    {
        // Inserts before the first strictly greater cost, so equal costs keep arrival order: with
        // costs 5, 8, 8, 12 a new 8 lands before 12.
        for (int index = 0; index < nodeList.size(); index++)
        {
            MapNode currentNode = (MapNode)nodeList.elementAt(index);
            if (currentNode.pathCost > newNode.pathCost)
            {
                nodeList.insertElementAt(newNode, index);
                return;
            }
        }

        nodeList.addElement(newNode);
    }
}
