/*
 * Orders a list of node accesses by depth-first finishing time, with subclasses supplying each
 * item's neighbours through getAdjacent. sort resets the shared counters and arrays, starts tsR
 * from every unvisited index, then reads postI, so in an acyclic graph each item follows
 * everything reachable from it.
 */
package com.ixroza.ant.graph.traversals;

import com.ixroza.ant.graph.NodeAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * Do a topological sort.
 * 
 */
public abstract class TopologicalSort {

  private int cnt, tcnt;

  private int[] pre, post, postI;

  public List<NodeAccess> sort (List<NodeAccess> nodes) {

    tcnt = 0;
    cnt = 0;
    pre = new int[nodes.size ()];
    post = new int[nodes.size ()];
    postI = new int[nodes.size ()];
    for (int i = 0; i < nodes.size (); i++) {
      pre[i] = post[i] = postI[i] = -1;
    }

    // Sort.
    for (int i = 0; i < nodes.size (); i++) {
      if (pre[i] == -1) {
        tsR (i, nodes);
      }
    }

    // Return the items.
    List<NodeAccess> result = new ArrayList<NodeAccess> ();
    for (int i = 0; i < nodes.size (); i++) {
      result.add (nodes.get (postI[i]));
    }
    return result;
  }

  protected void tsR (int v, List<NodeAccess> nodes) {
    pre[v] = cnt++;
    List<NodeAccess> adjacents = getAdjacent (nodes.get (v));
    if (adjacents != null) {
      for (int i = 0; i < adjacents.size(); i++) {
        int index = getIndex (adjacents.get(i), nodes);
        if (index != -1) {
          if (pre[index] == -1) tsR (index, nodes);
        }
      }
    }

    post[v] = tcnt;
    // Example: A adjacent to B, B to C, list [A, B, C]: C finishes first, then B, then A, so postI
    // is [2, 1, 0] and sort returns [C, B, A].
    postI[tcnt++] = v;
  }

  protected int getIndex (NodeAccess node, List<NodeAccess> nodes) {
    int i = 0;
    for (NodeAccess n : nodes) {
      // Matches by reference to the underlying Node; adjacents outside the list get -1 and tsR
      // ignores them.
      if (n.getNode () == node.getNode ()) return i;
      i++;
    }
    return -1;
  }

  protected abstract List<NodeAccess> getAdjacent (NodeAccess node);
}
