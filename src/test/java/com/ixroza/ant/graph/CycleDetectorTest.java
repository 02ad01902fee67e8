/*
 * Checks CycleDetector on three nodes. The chain a, b, c over "imports" edges has no cycle, and
 * the back edge c to a closes exactly one cycle, which contains it. Following "requires" instead
 * finds none, as no edge has that label. The same detector is reused, so each traverse must start
 * afresh.
 */
package com.ixroza.ant.graph;

import static org.junit.Assert.*;

import com.ixroza.ant.graph.impl.SimpleGraph;
import com.ixroza.ant.graph.traversals.CycleDetector;

import java.util.Set;
import java.util.Stack;

import org.junit.Test;

public class CycleDetectorTest {

  @Test
  public void findsTheCycleOverFollowedEdgesOnly() {
    Graph graph = new SimpleGraph();
    Node a = graph.createNode();
    Node b = graph.createNode();
    Node c = graph.createNode();
    a.addEdgeTo(b, "imports");
    b.addEdgeTo(c, "imports");

    CycleDetector detector = new CycleDetector();
    detector.setFollow("imports");
    assertTrue("a chain has no cycle", detector.traverse(graph.getNodes()).isEmpty());

    Edge back = c.addEdgeTo(a, "imports");
    Set<Stack<Edge>> cycles = detector.traverse(graph.getNodes());
    assertEquals(1, cycles.size());
    Stack<Edge> cycle = cycles.iterator().next();
    assertTrue(cycle.contains(back));

    detector.setFollow("requires");
    assertTrue(detector.traverse(graph.getNodes()).isEmpty());
  }
}
