/*
 * Looks for cycles by running a separate depth-first search from each start node and then thinning
 * the results. traverse hands each start node to a DepthFirstCycleFinder, which follows outgoing
 * edges of the types given to setFollow and returns the edge path that closed a loop. prune then
 * keeps the shortest of the stacks that share a closing edge. setFollow must be called before
 * traverse, since the search loops over that array.
 */
package com.ixroza.ant.graph.traversals;

import com.ixroza.ant.graph.Edge;
import com.ixroza.ant.graph.Node;
import com.ixroza.ant.graph.Traversal;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Detect cycles in a graph.
 * 
 */
public class CycleDetector {

  private String[] follow;
  /**
   * Lowest 1-based Stack.search position at which find accepts a shared edge; the default 1
   * accepts any position.
   */
  private int minDepth = 1;
  
  public String getName () {
    return "Cycle Detector";
  }

  protected void log (String message) {
    System.out.println (message);
  }

  protected void log (Exception e) {
    e.printStackTrace (System.err);
  }

  public void setFollow (String... follow) {
    this.follow = follow;
  }
  
  public void setMinimumDepth (int depth) {
    this.minDepth = depth;
  }

  /**
   * Traverse a set of nodes.
   * 
   * @return Set of stacks of edges representing each cycle
   */
  public Set<Stack<Edge>> traverse (Collection<Node> nodes) {
    // Only start nodes that yielded a cycle are recorded, so this skips just a node repeated in
    // the collection; Stack equality compares elements in order, so identical paths collapse.
    Set<Node> included = new HashSet<Node> ();
    Set<Stack<Edge>> cycles = new HashSet<Stack<Edge>> ();

    // Look for cycles.
    for (Node node : nodes) {
      if (!included.contains (node)) {
        log ("Checking [" + node + "] for cycles");
        // Each start node gets a fresh search with its own checked set.
        Stack<Edge> stack = checkCycle (node, nodes);
        if (stack != null && !stack.empty ()) {
          included.add (node);
          cycles.add (stack);
        }
      }
    }

    return prune (cycles);
  }

  protected Stack<Edge> checkCycle (Node node, Collection<Node> nodes) {
    Traversal traversal = new DepthFirstCycleFinder (node);
    return traversal.traverse (nodes);
  }

  public String getDescription () {
    return "Detects import cycles in a set of bundles";
  }

  protected Set<Stack<Edge>> prune (Set<Stack<Edge>> cycles) {
    Set<Stack<Edge>> result = new HashSet<Stack<Edge>> ();

    for (Stack<Edge> cycle : cycles) {
      // Example: for A->B->C->A the search from A gives [A->B, B->C, C->A, A->B]; from B it gives
      // [B->C, C->A, A->B, B->C], whose top sits at depth 3 in the first, so they match, and being
      // equal in size the one met first in set order stays.
      Edge nexus = cycle.peek ();
      Stack<Edge> current = find (result, nexus);
      if (current == null) {
        result.add (cycle);
        continue;
      }

      if (cycle.size () < current.size ()) {
        result.remove (current);
        result.add (cycle);
      }
    }

    return result;
  }

  protected Stack<Edge> find (Set<Stack<Edge>> cycles, Edge top) {
    for (Stack<Edge> cycle : cycles) {
      int depth = cycle.search (top);
      if (depth != -1 && depth >= minDepth) { return cycle; }
    }
    return null;
  }

  /**
   * Traverse the graph depth-first identifying cycles.
   */
  private class DepthFirstCycleFinder implements Traversal {

    private Node root;

    public DepthFirstCycleFinder (Node root) {
      this.root = root;
    }

    @Override
    public Stack<Edge> traverse (Collection<Node> nodes) {
      Stack<Edge> result = new Stack<Edge> ();

      if (checkCycle (root, nodes, new HashSet<Node> (), result)) { return result; }

      return null;
    }

    protected boolean checkCycle (Node node, Collection<Node> nodes,
        Collection<Node> checked, Stack<Edge> stack) {
      // Nodes in checked were fully explored without a cycle, so they are not walked again.
      if (checked.contains (node)) { return false; }

      // Follow the links.
      for (String relationship : follow) {
        for (Edge edge : node.getEdges (Node.Direction.OUT, relationship)) {
          Node target = edge.getTo ();
          // Self-loops and edges without a target are skipped.
          if (target == null || target == node) continue;

          // Check for a cycle.
          if (stack.contains (edge)) {
            stack.push (edge);
            return true;
          }

          // Follow this edge.
          stack.push (edge);
          if (checkCycle (target, nodes, checked, stack)) {
            return true;
          } else {
            // Backtrack so the stack holds only the path from root.
            stack.pop ();
          }
        }
      }

      // This node is now checked.
      checked.add (node);
      return false;
    }
  }
}
