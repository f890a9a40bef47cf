/*
 * Loads a navigation triangle mesh from a resource, together with an octree for ray picking, a
 * quadtree for finding the triangle under a point, and a coarse height grid, and caches loaded
 * terrains by path in a shared memory buffer. Screen-space queries build a picking ray from the
 * current view matrix, world matrix and viewport, then raycast into the mesh. The result is either
 * recorded as a hit, turned into a path by an A* search over triangle neighbours followed by a
 * funnel pass, or turned into a move that slides along the mesh border. Every query writes its
 * output into the static pathPoints list. Those points come from a static pool of 256 reused
 * Vector2 objects that each query rewinds, so writePath must read the result before the next
 * query. The ray, the scratch vectors and hitPoint are static, so all Terrain instances share them
 * and queries cannot overlap.
 */
package math;

import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.ScriptObj;
import common.Toolkit;

import core.Matrix4;
import core.NumVector;
import core.ObjVector;
import core.Vector2;
import core.Vector3;

import engine.GsMMC;
import engine.GsManager;
import engine.RenderContext;
import engine.ShaderException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Terrain implements MemoryC { 
    /**
     * Looked up by path string in load; equals and hashCode both go by path, so a String and the
     * Terrain loaded from it agree.
     */
    private static MemoryBuffer cache;
    /**
     * Stored as consecutive (x, y) pairs (0,0), (0,-2), (0,2), (-2,0), (2,0); appendPath adds them
     * as they are, while moveAlong skips the first pair and scales the rest by the move distance.
     */
    private static float probeRadii[]; // (x, y) offsets tried around a point
    /**
     * Handed out by tempVector and rewound by setting poolIndex to 0 at the start of each query,
     * so vectors held in pathPoints are overwritten by the next query; one query can take at most
     * 256 before the index runs past the array.
     */
    private static Vector2 vectorPool[];
    /**
     * Shared output for raycasts and plane hits; collectLeaves and moveAlong also write into it,
     * so its value is only meaningful right after the call that filled it.
     */
    private static Vector3 hitPoint;
    private static int poolIndex; 
    private static ObjVector pathPoints; // result of the last query
    /**
     * Reused by distanceToRay, intersectRayPlane and collectLeaves, so no caller may keep a value
     * in them across those calls.
     */
    private static Vector3 scratch , scratch2; 
    private static Ray ray; // picking ray
    // instance field
    private TerrainTriangle triangles[];   // array to hold all triangles
    // octree (nodeChildren, leafItems) for ray picking, quadtree (childIndices, cellItems) for point lookup
    private short nodeChildren[], leafItems[], childIndices[], cellItems[];
    /**
     * minX/maxX and minZ/maxZ bound the quadtree root in findTriangleAt; all six bound the octree
     * root in raycast.
     */
    private float minX, minY, minZ, maxX, maxY, maxZ; // boundary from terrain - max, min on all 3 axis 
    private HeightMap heightMap;
    /**
     * Resource path as passed to the constructor; equality, hashing and cache lookup use it.
     */
    private String path;
    /**
     * Bytes reported to GsMMC after a successful load and released again in dispose.
     */
    private int memoryUsage; // hold Terrain's footprint in memory
    /**
     * openSet holds triangles still to be expanded by findPath; portals holds the corridor built
     * by tracePath, ordered from the end triangle back to the start.
     */
    private ObjVector portals, openSet; // used for graph traversal
    /**
     * Triangle indices gathered from the octree during raycast, cleared at the start of each call.
     */
    private NumVector candIndices;
    /**
     * Incremented once per findPath so each triangle's stamp shows whether it was reached in the
     * current search, with no reset pass over all triangles.
     */
    private int searchStamp; // marks triangles visited by the current search

    static {
        cache = new MemoryBuffer("terrain", 2097152, 4194304);
        GsMMC.appendBuffer(cache);
    }
    static {
        probeRadii = new float[]{0, 0, 0, -2, 0, 2, -2, 0, 2, 0};
        hitPoint = new Vector3();
        scratch = new Vector3();
        scratch2 = new Vector3();
        vectorPool = new Vector2[256];
        for (int i = 0; i < vectorPool.length; i++) {
            vectorPool[i] = new Vector2();
        }
        poolIndex = 0;
        pathPoints = new ObjVector();
        ray = new Ray();
    }
    /**
     * One mesh triangle as read from the file, plus the search state (stamp, open, costs, parent)
     * that findPath writes in place; because that state lives on the shared triangles, only one
     * search can run on a Terrain at a time.
     */
    private static class TerrainTriangle {
        // fields
        public Vector3 vertices[]; // the 3 vertices of the triangle
        /**
         * Edge i runs from vertices[i] to vertices[(i + 1) % 3]; exitEdge, stringPull and
         * moveAlong all use this numbering.
         */
        public Vector2 vertices2D[]; // xz position of the vertices
        public float edgeCosts[]; // cost of each edge
        public short neighbors[]; // index of the neighbouring triangle across each edge, -1 if none
        public byte edgeFlags[]; // edge index as seen from the neighbouring triangle, negative edges are skipped
        // used in path findings
        public Vector3 center; // hold the triangle's center
        public Vector2 center2D; // hold the triangle's center xz
        public TerrainTriangle parent; // previous triangle on the path
        /**
         * Only equal to searchStamp when reached in the current search; otherwise parent, open and
         * the costs are left over from an earlier one.
         */
        public int stamp; // search this triangle was last reached in
        public boolean open; // still in the open set
        /**
         * totalCost is pathCost plus heuristic, and popNearest picks the open triangle with the
         * lowest totalCost.
         */
        public float totalCost, pathCost, heuristic;
        public byte parentEdge; // edge shared with the parent
        /**
         * Indexed by parentEdge + i (or, for the start triangle, ((i + 1) % 3) + i) in edgeCost.
         */
        public static final int edgeOrder[]; // it is used for path finding
        /**
         * Shared by every containsPoint call.
         */
        private static Vector2 scratchVerts[]; // it used for temporary save

        // constructors
        public TerrainTriangle(DataInputStream input) throws IOException {
            // Per vertex the stream holds three position floats, one edge-cost float, a short
            // neighbour index and a byte edge flag; three center floats follow, and this order
            // must match the file.
            vertices = new Vector3[3];
            vertices2D = new Vector2[3];
            edgeCosts = new float[3];
            neighbors = new short[3];
            edgeFlags = new byte[3];
            for (int i = 0; i < 3; i++) {
                vertices[i] = new Vector3(input.readFloat(), input.readFloat(), input.readFloat());
                // The 2D copies keep x and z, so all planar tests run in the ground plane with z
                // as the second coordinate.
                vertices2D[i] = new Vector2(vertices[i].x, vertices[i].z);
                edgeCosts[i] = input.readFloat();
                neighbors[i] = input.readShort();
                edgeFlags[i] = input.readByte();
            }
            // The center is read from the file, not computed from the vertices.
            center = new Vector3( // get the center
                input.readFloat(), input.readFloat(), input.readFloat());
            center2D = new Vector2(center.x, center.z);
        }

        // public method

        // squared distance from the triangle center to the ray
        public float distanceToRay(Ray ray) {
            // vector from the ray origin to the triangle center
            scratch.set(center).sub(ray.origin);
            // project it onto the ray direction
            float d1 = ray.direction.dot(scratch);
            // compute the projected point
            scratch2.set(ray.direction).mul(d1).add(ray.origin);
            // get the distance from projection point to the center
            scratch2.sub(center);
            // Squared distance is enough for ranking candidates in raycast; the projection gives
            // the closest point only when ray.direction has unit length.
            float d2 = scratch2.x * scratch2.x + scratch2.y * scratch2.y + scratch2.z * scratch2.z;
            return d2;
        }

        // index of the edge crossed by the segment from the center to (x, z), -1 if none
        public int exitEdge(float x, float z, Vector3 intersection) {
            // fx and fy hold the center's x and z.
            float fx = center2D.x;
            float fy = center2D.y;
            for (int i = 0; i < 3; i++) {
                // Edges with a negative flag are never reported as exits.
                if (edgeFlags[i] < 0) {
                    continue;
                }
                // get all 2 vertices of current edge
                Vector3 edgeStart = vertices[i];
                Vector3 edgeEnd = vertices[(i + 1) % 3];
                float dirX = x - fx;
                float edgeDz = edgeStart.z - edgeEnd.z;
                float edgeDx = edgeStart.x - edgeEnd.x;
                float dirZ = z - fy;
                // Solves center + t * dir = edgeStart + s * (edgeEnd - edgeStart) by Cramer's
                // rule, with t along the segment from the center to (x, z) and s along the edge; a
                // crossing needs both in [0, 1].
                float det = dirX * edgeDz - edgeDx * dirZ;
                if (det == 0.0F) { // parallel
                    continue;
                }
                float invDet = 1.0F / det;
                float offX = edgeStart.x - fx;
                float offZ = edgeStart.z - fy;
                float t = (edgeDz * offX - edgeDx * offZ) * invDet;
                // check it has intersection or not
                if (t < 0.0F || t > 1.0F) {
                    continue;
                }
                float s = (offZ * dirX - offX * dirZ) * invDet;
                if (s < 0.0F || s > 1.0F) {
                    continue;
                }
                // px comes from the segment and pz from the edge; both describe the same crossing
                // point.
                float px = dirX * t + fx;
                float pz = edgeStart.z + (edgeEnd.z - edgeStart.z) * s;
                // move the point 2 units back towards the center
                if (pz < fy) {
                    pz += 2.0F;
                } else {
                    pz -= 2.0F;
                }
                if (px < fx) {
                    px += 2.0F;
                } else {
                    px -= 2.0F;
                }
                intersection.x = px;
                // The height is dropped, so callers that need y must take it from elsewhere.
                intersection.y = 0.0F;
                intersection.z = pz;
                // The first crossing edge in index order wins.
                return i;
            }
            return -1;
        }

        // check for a point lie inside a triangle
        public boolean containsPoint(float x, float y) {
            Vector2 v0, v1, v2;
            // edges from the first vertex and the point relative to it
            v0 = scratchVerts[0].set(vertices2D[2]).sub(vertices2D[0]);
            v1 = scratchVerts[1].set(vertices2D[1]).sub(vertices2D[0]);
            v2 = scratchVerts[2].set(x, y).sub(vertices2D[0]);

            // compute dot products
            float dot00 = v0.dot(v0);
            float dot01 = v0.dot(v1);
            float dot02 = v0.dot(v2);
            float dot11 = v1.dot(v1);
            float dot12 = v1.dot(v2);

            // compute the barycentric coordinates
            float invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
            float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
            if (u <0 || u > 1){
                return false;
            }
            float v = (dot00 * dot12 - dot01 * dot02) * invDenom;
            if (v < 0 || v > 1){
                return false;
            }
            if (!(u + v <= 1)){
                return false;
            }
            return true;
        }

        /**
         * Returns this triangle's pathCost plus the cost of one of its edges chosen through
         * edgeOrder, and findPath stores the result as the neighbour's pathCost.
         */
        public float edgeCost(int i) { // for finding path
            int i1;
            // For the start triangle (parentEdge -1), i = 0, 1, 2 read edgeOrder[1], [3] and [2],
            // which are 0, 1 and 2, so edge i costs edgeCosts[i].
            if (parentEdge < 0) {
                i1 = (i + 1) % 3;
            } else {
                i1 = parentEdge;
            }
            // edgeOrder has four entries, so parentEdge + i must stay within 0 to 3.
            int edgeIndex = edgeOrder[i1 + i];
            float newCost = pathCost + edgeCosts[edgeIndex];
            return newCost;
        }

        // class init
        static {
            edgeOrder = new int[]{0, 0, 2, 1};
            scratchVerts = new Vector2[3];
            for (int i = 0; i < scratchVerts.length; i++) {
                scratchVerts[i] = new Vector2();
            }
        }
    }
    /**
     * Coarse height grid of 64-unit cells, cols by rows; cellIndex maps each cell to a block of 64
     * heights, which are 8 by 8 samples spaced 8 units apart.
     */
    private static class HeightMap {
        // fields
        private short heights[]; // heights stored in 8x8 blocks of 64x64 cells
        private short cellIndex[]; // block of heights for each cell of the grid
        /**
         * offsetX and offsetY shift world x and z so that the grid starts at zero; rows and cols
         * bound the cell lookup.
         */
        private int rows, cols, offsetX, offsetY;
        /**
         * Bytes in the two arrays, added to the terrain's total.
         */
        private int memory;

        public HeightMap(DataInputStream input) throws IOException {
            int numHeights = input.readInt();
            heights = new short[numHeights];
            for (int i = 0; i < numHeights; i++) {
                heights[i] = input.readShort(); // store the height
            }
            memory += numHeights * 2;
            int numIndices = input.readInt();
            cellIndex = new short[numIndices];
            for (int i = 0; i < numIndices; i++) {
                cellIndex[i] = input.readShort();
            }
            memory += numIndices * 2;
            // Columns are read before rows.
            cols = input.readShort();
            rows = input.readShort();
            offsetX = input.readShort();
            offsetY = input.readShort();
        }
        // public method
        public float sample(float x, float z) {
            float fHeight = 0;
            // Example with zero offsets: x = 130.5, z = 75 gives nX 130 and nZ 75, so column 2,
            // row 1, in-cell sample column 2 >> 3 = 0 and row 11 >> 3 = 1, and the read index is
            // cellIndex[cols + 2] * 64 + 8.
            int nX = (int) (x + offsetX); int nZ = (int) (z + offsetY);
            int nCol = nX >> 6; // cells are 64 units wide
            int nRow = nZ >> 6;
            if (nCol < 0 || nCol >= cols || nRow < 0 || nRow >= rows) {
                // Points outside the grid read as height 0.
                return fHeight;
            }
        
            int cellRow = nZ & 63; // position inside the cell
            int cellCol = nX & 63;
            int cell = nRow * cols + nCol; // get the cell index
            int Mip = cellIndex[cell];
            cellRow >>= 3; // one sample per 8 units
            cellCol >>= 3;
            Mip <<= 6; // 64 samples per cell
            Mip += (cellRow << 3) + cellCol;
            // The result is the nearest stored short, with no interpolation.
            fHeight = heights[Mip]; // get the height 
            return fHeight;
        }
    }

    /**
     * Drops the last three characters of path and appends ".ee" (for example "forest123" becomes
     * "forest.ee"), then reads the format check, the triangles, four short-counted index arrays,
     * the bounding box and the height map. Any failure, including a path shorter than three
     * characters, prints the trace, closes the stream and throws ShaderException.
     */
    public Terrain(String path) {
        super();
        searchStamp = 0;
        portals = new ObjVector();
        openSet = new ObjVector();
        candIndices = new NumVector();
        // load data from  files
        DataInputStream input = null;
        try {
            String filePath = path.substring(0, path.length() - 3) + ".ee";
            input = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(filePath)));
            // read file head
            if (input.readShort() != 6) {
                throw new ShaderException("format error");
            }
            int length = input.readShort();
            triangles = new TerrainTriangle[length];
            for (int i = 0; i < length; i++) {
                triangles[i] = new TerrainTriangle(input);
            }
            memoryUsage += length * 128; // 128 bytes counted per triangle
            length = input.readShort(); // Set nodeChildren
            nodeChildren = new short[length];
            for (int i = 0; i < length; i++) {
                nodeChildren[i] = input.readShort();
            }
            memoryUsage += length * 2;
            length = input.readShort(); // Set leafitems
            leafItems = new short[length];
            for (int i = 0; i < length; i++) {
                leafItems[i] = input.readShort();
            }
            memoryUsage += length * 2;
            length = input.readShort(); // Set childIndices
            childIndices = new short[length];
            for (int i = 0; i < length; i++) {
                childIndices[i] = input.readShort();
            }
            memoryUsage += length * 2;
            length = input.readShort(); // Set cellitems
            cellItems = new short[length];
            for (int i = 0; i < length; i++) {
                cellItems[i] = input.readShort();
            }
            memoryUsage += length * 2;
            minX = input.readFloat(); // bounding box
            minY = input.readFloat();
            minZ = input.readFloat();
            maxX = input.readFloat();
            maxY = input.readFloat();
            maxZ = input.readFloat();
            heightMap = new HeightMap(input);
            memoryUsage += heightMap.memory;
            input.close();
            this.path = path;
            // Memory is reported only after the whole file has loaded.
            GsMMC.applyMemory(memoryUsage);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            Toolkit.closeQuietly(input);
            throw new ShaderException("Don't load terrain " + path);
        }
    }

    /**
     * Z component of (ab - bc) x (ac - bc), twice the signed area of bc, ab, ac; for ab (1,0), ac
     * (0,1), bc (0,0) it is 1. stringPull uses only its sign.
     */
    private float crossSign(Vector2 ab, Vector2 ac, Vector2 bc) {
        return (ab.x - bc.x) * (ac.y - bc.y) - (ab.y - bc.y) * (ac.x - bc.x);
    }

    // private method
    private int findLeaf(int i, float x, float y, float xmin, float ymin, float xmax, float ymax) {
        // Each quadtree node has four entries at i..i+3, one per quadrant j, with y above the
        // middle adding 2 and x above it adding 1; points exactly on a middle line go to the lower
        // half.
        float xhalf = xmin + (xmax - xmin) * 0.5F;
        float yhalf = ymin + (ymax - ymin) * 0.5F;

        int j = (y > yhalf ? 2 : 0) + (x > xhalf ? 1 : 0);
        int k = childIndices[i + j];
        // A negative entry k is a leaf whose list starts at cellItems[-k - 1], a positive one is a
        // child node to descend into, and zero means the quadrant is empty.
        if (k < 0) // the subTree is a leaf
        {
            return -k - 1;
        }
        // There is no bounds check, so a point outside the root box still descends into the
        // nearest quadrants and is only rejected by the triangle test in findTriangleAt.
        if (k > 0) // the subTree is a node
        {
            if (j == 0) {
                return findLeaf(k, x, y, xmin, ymin, xhalf, yhalf);
            }
            if (j == 1) {
                return findLeaf(k, x, y, xhalf, ymin, xmax, yhalf);
            }
            if (j == 2) {
                return findLeaf(k, x, y, xmin, yhalf, xhalf, ymax);
            }
            if (j == 3) {
                return findLeaf(k, x, y, xhalf, yhalf, xmax, ymax);
            }
        }
        return -1; // empty quadrant
    }

    /**
     * Writes pathPoints as x, z pairs into so's slots from 0 and returns the count of values
     * written; two points fill slots 0 to 3 and return 4.
     */
    public static int writePath(ScriptObj so) {
        int len = pathPoints.size();
        int _i = 0;
        for (int i = 0; i < len; i++) {
            Vector2 element = (Vector2) pathPoints.get(i);
            so.getAVal(_i++).setDec(element.x);
            so.getAVal(_i++).setDec(element.y);
        }
        return len * 2;
    }

    /**
     * Linear scan for the lowest totalCost, with ties keeping the earlier entry; the last entry is
     * moved into the removed slot, which is fine because order is never relied on. The list must
     * not be empty.
     */
    private TerrainTriangle popNearest(ObjVector vector) {
        int size = vector.size(), b = -1;
        float lowestCost = Float.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            TerrainTriangle tri = (TerrainTriangle) vector.get(i);
            float cost = tri.totalCost;
            if (cost < lowestCost) {
                b = i;
                lowestCost = cost;
            }
        }
        TerrainTriangle result = (TerrainTriangle) vector.get(b);
        size--;
        if (b < size) {
            vector.set(b, vector.getLast());
        }
        vector.removeLast();
        return result;
    }

    // static function
    public static Terrain load(String path) {
        // A failed construction throws before put, so nothing is cached for that path.
        Terrain terrain = (Terrain) cache.get(path);
        if (terrain == null) {
            terrain = new Terrain(path);
            cache.put(terrain);
        }
        return terrain;
    }
    public static void freeAll() {
        cache.freeAll();
    }
    /**
     * Stores where the screen ray through (x, y) meets the horizontal plane at the given height as
     * the only path point, leaving pathPoints empty if the ray is parallel or points away; the
     * mesh is not consulted.
     */
    public static void pickAtHeight(float x, float y, float height) {
        Matrix4 viewMatrix = RenderContext.getViewMatrix();
        Matrix4 modelMatrix = RenderContext.getWorldMatrix();
        int viewport[] = GsManager.getViewport();
        ray.computeRay(viewMatrix, modelMatrix, viewport, x, y);
        pathPoints.clear();
        poolIndex = 0;
        if (intersectRayPlane(ray, height, hitPoint)) {
            pathPoints.append(tempVector().set(hitPoint.x, hitPoint.z));
        }
    }

    /**
     * Walks the octree from node i, whose box has center (x, y, z) and half sizes hx, hy, hz; the
     * root is entered without a box test, and other nodes are skipped unless intersectBox returns
     * at least 1.
     */
    private void collectLeaves(NumVector items, Ray ray, int i, float x, float y, float z, float hx, float hy, float hz) {
        int j = nodeChildren[i];
        if (j == 0) {
            return;
        }
        if (i > 0) {
            // intersectBox writes the shared hitPoint, so anything stored there before a raycast
            // is lost.
            int k = ray.intersectBox(scratch.set(x, y, z), hx, hy, hz, hitPoint);
            if (k < 1) {
                return;
            }
        }
        // A negative entry j points to leafItems[-j - 1], which holds a count followed by that
        // many triangle indices; a positive entry is the first of eight consecutive children.
        if (j < 0) {
            int index = -j - 1;
            int count = leafItems[index];
            for (int k = index + 1; k < index + 1 + count; k++) {
                items.append(leafItems[k]);
            }
            return;
        }
        hx *= 0.5F;
        hy *= 0.5F;
        hz *= 0.5F;

        // x1 is the lower x half, while y1 and z1 are the upper halves, so children go low z
        // before high z, low x before high x within each, and high y before low y; the file's
        // child layout must follow this order.
        float x1 = x - hx;
        float x2 = x + hx;
        float y1 = y + hy;
        float y2 = y - hy;
        float z1 = z + hz;
        float z2 = z - hz;
        collectLeaves(items, ray, j++, x1, y1, z2, hx, hy, hz);
        collectLeaves(items, ray, j++, x1, y2, z2, hx, hy, hz);
        collectLeaves(items, ray, j++, x2, y1, z2, hx, hy, hz);
        collectLeaves(items, ray, j++, x2, y2, z2, hx, hy, hz);
        collectLeaves(items, ray, j++, x1, y1, z1, hx, hy, hz);
        collectLeaves(items, ray, j++, x1, y2, z1, hx, hy, hz);
        collectLeaves(items, ray, j++, x2, y1, z1, hx, hy, hz);
        collectLeaves(items, ray, j++, x2, y2, z1, hx, hy, hz);
    }

    // funnel algorithm over the portal edges collected by tracePath
    private void stringPull(Vector2 startPt, Vector2 endPt, ObjVector nodes) {
        // apex is a pooled copy because it moves with set, and each append copies it again so
        // later moves do not change points already in nodes.
        Vector2 apex = tempVector().set(startPt);

        int len = portals.size();
        Vector2 left = null;
        Vector2 right = null;
        // portals run from the end back to the start, so counting down from len - 2 walks from the
        // first triangle after the start toward the end; each portal is the edge a triangle shares
        // with its parent, as seen from that triangle.
        int i = len - 2;

        int i_left = 0;
        int i_right = 0;

        boolean resetting = true;
        Vector2 curLeft;
        Vector2 curRight;
        while (i >= 0) {
            TerrainTriangle tri = (TerrainTriangle) portals.get(i);

            if (i > 0) {
                int e = tri.parentEdge;

                curLeft = tri.vertices2D[e];

                curRight = tri.vertices2D[(e + 1) % 3];
            } else {
                // Index 0 closes the funnel on the end point itself.
                curRight = endPt;
                curLeft = endPt;
            }
            if (resetting) {
                // A new funnel opens from the apex at the first portal whose two sides both differ
                // from it, and the apex is appended as a path corner at that moment.
                if ((apex.x != curLeft.x || apex.y != curLeft.y) && (apex.x != curRight.x || apex.y != curRight.y)) {
                    nodes.append(tempVector().set(apex));

                    i_left = i;
                    i_right = i;

                    left = curLeft;
                    right = curRight;

                    resetting = false;
                }
            } else {
                // If the new right side crosses the left boundary, the left point becomes the
                // apex, and setting i to i_left makes the loop resume after that portal; the next
                // branch is the mirror case for the right side.
                if (crossSign(apex, left, curRight) < 0.0F) {
                    apex.set(left);
                    i = i_left;
                    resetting = true;
                } else if (crossSign(apex, right, curLeft) > 0.0F) {
                    apex.set(right);
                    i = i_right;
                    resetting = true;
                } else {
                    // Otherwise each side narrows when its new point lies inside the funnel, and
                    // the portal index is kept for a later restart.
                    if (left.x != curLeft.x || left.y != curLeft.y) {
                        if (crossSign(apex, left, curLeft) >= 0.0F) {
                            i_left = i;

                            left = curLeft;
                        }
                    }
                    if (right.x != curRight.x || right.y != curRight.y) {
                        if (crossSign(apex, right, curRight) <= 0.0F) {
                            i_right = i;

                            right = curRight;
                        }
                    }
                }
            }
            i--;
        }
        nodes.append(tempVector().set(endPt));
    }

    /**
     * Follows parent links back to the start triangle, whose parent is null. With cut set, the end
     * triangle is stored twice, so stringPull still gets its entry edge at index 1 while index 0
     * becomes the end point.
     */
    private void tracePath(TerrainTriangle endPt, boolean cut) {
        portals.clear();
        if (cut) {
            portals.append(endPt);
        }
        do {
            portals.append(endPt);
            if (endPt.parent == null) {
                return;
            }
            endPt = endPt.parent;
        } while (true);
    }

    /**
     * Plane y = height with an upward normal; t works out to (height - origin.y) / direction.y, so
     * origin y 10, direction y -0.5 and height 2 give t = 16. Near-parallel rays and hits behind
     * the origin return false and leave res unchanged.
     */
    private static boolean intersectRayPlane(Ray ray, float height, Vector3 res) {
        Vector3 normal = scratch.set(0, +1, 0);
        float denom = normal.dot(ray.direction);
        if (Math.abs(denom) < 1.1920929e-07F) { // float epsilon
            return false;
        }
        float t = (normal.dot(scratch2.set(0, height, 0)) - normal.dot(ray.origin)) / denom;
        if (t < 0) {
            return false;
        }
        res.set(ray.direction).mul(t).add(ray.origin);
        return true;
    }

    /**
     * Returns the pooled vector without resetting it, so callers always set it.
     */
    private static Vector2 tempVector() {
        return vectorPool[poolIndex++];
    }

    // public methods
    public int raycast(Ray ray, Vector3 res) {
        // The octree root box is centered in the bounding box, with half sizes taken from it.
        float hx = (maxX - minX) / 2.0F;
        float hy = (maxY - minY) / 2.0F;
        float hz = (maxZ - minZ) / 2.0F;

        float x = minX + hx;
        float y = minY + hy;
        float z = minZ + hz;
        candIndices.clear();
        collectLeaves(candIndices, ray, 0, x, y, z, hx, hy, hz);
        if (candIndices.size() > 0) {
            for (int i = 0; i < candIndices.size(); i++) {
                TerrainTriangle tri = triangles[candIndices.get(i)];
                // Returns the first candidate in octree walk order that intersectTriangle accepts;
                // there is no nearest-hit comparison.
                if (ray.intersectTriangle(tri.vertices[0], tri.vertices[1], tri.vertices[2], res)) {
                    return candIndices.get(i);
                }
            }
        }
        // no direct hit: fall back to the triangle closest to the ray
        int closestIndex = -1;
        float closestDistance = Float.MAX_VALUE;
        for (int i = 0; i < triangles.length; i++) {
            TerrainTriangle tri = triangles[i];
            float distance = tri.distanceToRay(ray);
            if (distance < closestDistance) {
                closestIndex = i;
                closestDistance = distance;
            }
        }
        // The ray meets the horizontal plane at the closest triangle's center height; if that
        // point lies past an edge, res becomes the nudged crossing point with y set to 0,
        // otherwise res becomes the center, and -1 is returned only when the plane test fails.
        TerrainTriangle tri = triangles[closestIndex];
        if (intersectRayPlane(ray, tri.center.y, res)) {
            int exitEdge = tri.exitEdge(res.x, res.z, res);
            if (exitEdge < 0) {
                res.set(tri.center);
            }
            return closestIndex;
        }
        return -1;
    }

    /**
     * Raycasts the screen point into the mesh and stores the hit x, z as the single path point,
     * leaving pathPoints empty when nothing is hit.
     */
    public void setTarget(float x, float y) {
        Matrix4 viewMatrix = RenderContext.getViewMatrix();
        Matrix4 modelMatrix = RenderContext.getWorldMatrix();
        int viewport[] = GsManager.getViewport();
        ray.computeRay(viewMatrix, modelMatrix, viewport, x, y);
        pathPoints.clear();
        poolIndex = 0;
        int index = raycast(ray, hitPoint);
        if (index < 0) {
            return;
        }
        pathPoints.append(tempVector().set(hitPoint.x, hitPoint.z));
    }

    /**
     * (x1, y1) is the world x, z start, and (x2, y2) is a screen point raycast to find the target
     * triangle and point.
     */
    public void buildPath(float x1, float y1, float x2, float y2) {
        Matrix4 viewMatrix = RenderContext.getViewMatrix();
        Matrix4 modelMatrix = RenderContext.getWorldMatrix();
        int viewport[] = GsManager.getViewport();
        ray.computeRay(viewMatrix, modelMatrix, viewport, x2, y2);
        pathPoints.clear();
        poolIndex = 0;
        int index = raycast(ray, hitPoint);
        if (index < 0) {
            return;
        }
        appendPath(-1, x1, y1, index, hitPoint.x, hitPoint.z, pathPoints);
    }

    /**
     * The target is given in world x, z; hitPoint is preset to it so that with p false appendPath
     * gets the raw target and looks up its triangle, while with p true a downward raycast may
     * replace it with the hit or fallback point.
     */
    public void buildPathTo(float ax, float ay, float bx, float by, boolean p) {
        int index = -1;
        pathPoints.clear();
        poolIndex = 0;
        Vector3 hitRay = hitPoint;

        hitRay.x = bx;
        hitRay.z = by;
        if (p == true) {
            // cast straight down onto the target
            ray.origin.set(bx, 99999, by);
            ray.direction.set(0, -1, 0);
            index = raycast(ray, hitRay);
        } else {
            index = -1;
        }

        appendPath(-1, ax, ay, index, hitPoint.x, hitPoint.z, pathPoints);
    }

    /**
     * When startTri is negative, the start point is tested at each probeRadii offset in order and
     * the first containing triangle is used, so a start up to 2 units off the mesh still resolves;
     * the path itself still begins at the unshifted point. If either triangle stays unresolved,
     * nothing is appended.
     */
    public void appendPath(int startTri, float start_point_x, float start_point_y, int endTri, float end_point_x, float end_point_y, ObjVector outPathCoords) {
        if (startTri < 0) {
            int i = 0;
            for (;;) {
                if (i < probeRadii.length) {
                    int t = findTriangleAt(start_point_x + probeRadii[i], start_point_y + probeRadii[(i + 1)]);
                    if (t >= 0) {
                        startTri = t;
                        break;
                    }
                } else {
                    break;
                }
                i += 2;
            }
        }
        if (startTri < 0) {
            return;
        }
        if (endTri < 0) {
            endTri = findTriangleAt(end_point_x, end_point_y);
        }
        if (endTri < 0) {
            return;
        }
        Vector2 startPoint = tempVector().set(start_point_x, start_point_y);
        Vector2 endPoint = tempVector().set(end_point_x, end_point_y);
        findPath(triangles[startTri], startPoint, triangles[endTri], endPoint, outPathCoords);
    }

    // A* search over the triangles, then smooths the corridor into a point path
    public void findPath(TerrainTriangle startTri, Vector2 startPoint, TerrainTriangle endTri, Vector2 endPoint, ObjVector ret) {
        // Both points in one triangle give a straight two-point path.
        if (startTri == endTri) {
            ret.append(tempVector().set(startPoint));
            ret.append(tempVector().set(endPoint));
            return;
        }
        openSet.clear();
        searchStamp++;
        startTri.stamp = searchStamp;
        startTri.parent = null;
        startTri.parentEdge = -1;

        startTri.open = true;

        startTri.pathCost = 0.0F;
        startTri.totalCost = 0.0F;

        openSet.append(startTri);
        TerrainTriangle bestTri = null;

        boolean found = false;
        // The search ends as soon as an expanded triangle has endTri as a neighbour, and endTri
        // takes that triangle as its parent without any cost comparison.
        while ((openSet.size() > 0) && (!found)) {
            TerrainTriangle tri = popNearest(openSet);
            bestTri = tri;
            tri.open = false;
            for (int edge = 0; edge < tri.neighbors.length; edge++) {
                int index = tri.neighbors[edge];
                if (index >= 0) {
                    TerrainTriangle neighbor = triangles[index];
                    if (neighbor == endTri) {
                        neighbor.parent = tri;
                        // The flag is the shared edge's index in the neighbour's own numbering,
                        // which stringPull uses to pick the portal vertices.
                        neighbor.parentEdge = tri.edgeFlags[edge];
                        bestTri = neighbor;
                        found = true;
                        break;
                    }
                    // Triangles already closed in this search are skipped; unseen ones are opened,
                    // and open ones are reparented only when the new pathCost is lower.
                    if (((neighbor.stamp != searchStamp) || (neighbor.open))) {
                        float ec = tri.edgeCost(edge);
                        if (neighbor.stamp != searchStamp) {
                            neighbor.stamp = searchStamp;
                            neighbor.parent = tri;
                            neighbor.parentEdge = tri.edgeFlags[edge];
                            neighbor.open = true;
                            // The heuristic is the straight-line distance from the neighbour's
                            // center to endPoint, computed once on first reach.
                            neighbor.heuristic = neighbor.center2D.distance(endPoint);
                            neighbor.totalCost = (neighbor.heuristic + ec);
                            neighbor.pathCost = ec;
                            openSet.append(neighbor);
                        } else if (neighbor.open) {
                            if (neighbor.pathCost > ec) {
                                neighbor.parent = tri;
                                neighbor.parentEdge = tri.edgeFlags[edge];
                                neighbor.totalCost = (neighbor.heuristic + ec);
                                neighbor.pathCost = ec;
                            }
                        }
                    }
                }
            }
        }
        // With no route, ret is trimmed to at most two entries and nothing else is added.
        if(found == false) {
            for (;ret.size() > 2;) {
                ret.removeLast();
            }
            return;
        }
        tracePath(bestTri, true);
        stringPull(startPoint, endPoint, ret);
    }

    // moves dist units from (ax, ay) in direction deg, sliding along the mesh border when blocked
    public void moveAlong(float ax, float ay, float deg, float dist) {
        // The target is a + dist * (sin deg, cos deg), so deg 0 moves along +z; a = (0, 0), deg
        // 90, dist 5 gives (5, 0). Exactly one point is always stored, either the new position or
        // the unchanged start.
        float bx, bz;
        int i, j;
        j = 0;

        bx = (float) (ax + Math.sin(Math.toRadians((double) deg)) * dist);
        bz = (float) (ay + Math.cos(Math.toRadians((double) deg)) * dist);

        pathPoints.clear();
        poolIndex = 0;

        // target is on the mesh
        i = findTriangleAt(bx, bz);
        if (i >= 0) {
            pathPoints.append(tempVector().set(bx, bz));
            return;
        }

        // current position is off the mesh
        i = findTriangleAt(ax, ay);
        if (i < 0) {
            pathPoints.append(tempVector().set(ax, ay));
            return;
        }

        TerrainTriangle tri = triangles[i];
        // The crossed edge is found along the segment from the triangle's center toward the
        // target, not from the current position.
        int k = tri.exitEdge(bx, bz, hitPoint);
        if (k < 0) {
            pathPoints.append(tempVector().set(ax, ay));
            return;
        }
        if (tri.neighbors[k] >= 0) {
            // look around the target for a triangle whose crossed edge is a border
            for (int probe = 2; probe < probeRadii.length; probe += 2) {
                float px = probeRadii[probe] * dist + bx;
                float pz = probeRadii[(probe + 1)] * dist + bz;
                int index = findTriangleAt(px, pz);
                if (index >= 0) {
                    if (index != i) {
                        tri = triangles[index];
                        k = tri.exitEdge(bx, bz, hitPoint);
                        if (k >= 0) {
                            if (tri.neighbors[k] < 0) {
                                j = 1;
                                break;
                            }
                        }
                    }
                }
            }
            if (j == 0) {
                pathPoints.append(tempVector().set(ax, ay));
                return;
            }
        }

        // project the target onto the border edge
        Vector3 ai = tri.vertices[((k + 1) % 3)];
        Vector3 aj = tri.vertices[k];

        float bb = (aj.z - ai.z);
        float ba = (aj.x - ai.x);
        // For an edge with constant z, bz takes the nudged crossing z; for constant x, bx takes
        // the crossing x.
        if ((bb == 0.0F) || (ba == 0.0F)) {
            if (bb == 0.0F) {
                bz = hitPoint.z;
            } else {
                bx = hitPoint.x;
            }
        } else {
            // Foot of the perpendicular from the target to the edge line through ai with slope m
            // in x-z: for ai (0, 0), m 1 and target (2, 0), x = 2 / 2 = 1 and z = 1.
            float m = bb / ba;
            float gleich = ai.x * (m * m) + (bz - ai.z) * m + bx;
            float wurzel = (m * m) + 1.0F;

            float x = (gleich / wurzel);
            float z = (m * (x - ai.x) + ai.z);

            Vector2 direction = tempVector().set(x, z);
            direction.sub(tri.center2D);

            direction.normalize();

            // The foot is pulled 10 units back toward the triangle center.
            float distance = 10.0f;

            bx = (x - direction.x * distance);
            bz = (z - direction.y * distance);
        }
        // The slid position is used only if it lands on the mesh.
        if (findTriangleAt(bx, bz) >= 0) {
            ax = bx;
            ay = bz;
        }

        pathPoints.append(tempVector().set(ax, ay));
    }

    /**
     * Uses the triangle mesh, not the height map.
     */
    public boolean isInside(float x, float z) { // A position to check
        if (findTriangleAt(x, z) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Samples the height grid only, so it returns 0 outside that grid even where triangles exist.
     */
    public float getHeight(float x, float z) {
        return heightMap.sample(x, z);
    }

    // index of the triangle containing (x, z), -1 if none
    public int findTriangleAt(float x, float z) {
        // The quadtree is searched in x, z using the ground-plane bounds.
        int i = findLeaf(0, x, z, minX, minZ, maxX, maxZ);
        if (i < 0) {
            return -1;
        }
        int count = cellItems[i];
        // cellItems[i] is the count, and ++i skips it: with [3, 7, 8, 12] starting at slot 10,
        // triangles 7, 8 and 12 are tested in slots 11 to 13, and the first one containing the
        // point wins.
        int len = ++i + count;
        while (i < len) {
            TerrainTriangle tri = triangles[cellItems[i]];
            if (tri.containsPoint(x, z)) {
                return cellItems[i];
            }
            i++;
        }
        return -1;
    }

    /**
     * Nulls the mesh arrays and returns the counted bytes to GsMMC; zeroing memoryUsage makes a
     * second call free zero, and no query may run afterwards.
     */
    @Override
    public void dispose() {
        triangles = null;
        nodeChildren = null;
        leafItems = null;
        childIndices = null;
        cellItems = null;
        heightMap = null;
        GsMMC.freeMemory(memoryUsage);
        memoryUsage = 0;
    }

    /**
     * Lets a path String compare equal to the Terrain loaded from it, and hashCode uses the same
     * string so the two agree.
     */
    @Override
    public boolean equals(Object obj) {
        Terrain terrain;
        String path;
        if (obj instanceof Terrain) {
            terrain = ((Terrain) obj);
            path = terrain.path;
        } else {
            path = (String) obj;
        }
        // Equality compares the paths; obj may be another Terrain or a path String.
        return this.path.equals(path);
    }

    /**
     * Bytes counted in the constructor, and zero after dispose.
     */
    @Override
    public int getMemory() {
        return memoryUsage;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean isDiscardable() {
        return true;
    }
}// Terrain
