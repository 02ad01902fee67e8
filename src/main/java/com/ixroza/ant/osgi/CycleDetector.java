/*
 * Finds import cycles among bundles by walking edges that run from an importing bundle, through an
 * imported package, to the first bundle that exports it. validate runs one depth-first walk per
 * bundle and collects each non-empty edge stack that ends in a cycle. It then prunes stacks that
 * share a closing edge down to the shortest one. The resulting CycleValidationResult fails when
 * any cycle remains, and renders each cycle as HTML with a link to the bundle where it closes.
 */
package com.ixroza.ant.osgi;

import com.ixroza.ant.osgi.BundleInfoTask.BundleInfo;
import com.ixroza.ant.osgi.BundleInfoTask.ServiceInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class CycleDetector implements Validation {
	
	public class CycleValidationResult implements ValidationResult {
		
		/**
		 * Each stack holds the first edge walked at its bottom and the repeated closing edge at
		 * its top.
		 */
		private Set<Stack<Edge>> cycles;
		private Validation validator;
		
		public CycleValidationResult (Validation validator, Set<Stack<Edge>> cycles) {
			this.cycles = cycles;
			this.validator = validator;
		}

		@Override
		public Status getStatus() {
			// A null or empty set passes; one or more cycles fail.
			return (cycles != null && !cycles.isEmpty()) ? Status.FAILED : Status.PASS;
		}

		@Override
		public void writeTo(Writer writer) throws IOException {
			for (Stack<Edge> cycle : cycles) {
				writer.write ("<br/>");
				// For a walk A-p->B, B-q->A, A-p->B the stack is [A-p-B, B-q-A, A-p-B], so the
				// header names A from the top edge. The bottom edge prints first, then B-q-A
				// indented, while any later edge equal to the closing edge is skipped.
				Edge nexus = cycle.peek();
				Iterator<Edge> edges = cycle.iterator();
				Edge top = edges.next();
				writer.write ("Bundle cycle detected on [ <a href='" + nexus.from.getBundlePageName() + "'>" +
						nexus.from.getSymbolicName() + "</a> ]");
				writer.write ("<br/>" + top + "<br/>");
				while (edges.hasNext()) {
					Edge edge = edges.next();
					if (edge.equals(nexus)) {
						continue;
					}
					writer.write ("&nbsp;" + edge + "<br/>");
				}
			}
		}

		@Override
		public Validation getValidation() {
			return validator;
		}
		
		public String toString() {
			return "Bundle Cycle Validation";
		}
	}

	@Override
	public String getName() {
		return "Cycle Detector";
	}
	
	protected void log (String message) {
		System.out.println (message);
	}
	
	protected void log (Exception e) {
		e.printStackTrace (System.err);
	}
	
	@Override
	public ValidationResult validate(	Collection<BundleInfo> bundles,
										Collection<ServiceInfo> services) {
		log ("Checking for cycles...");
		Set<BundleInfo> included = new HashSet<BundleInfo>();
		Set<Stack<Edge>> cycles = new HashSet<Stack<Edge>>();
		for (BundleInfo bundle : bundles) {
			if (!included.contains(bundle)) {
				log ("Checking [" + bundle + "] for cycles");
				// Every bundle gets its own walk, so one cycle can be found again from each bundle
				// on it; prune later collapses these repeats.
				Stack<Edge> stack = checkCycle (bundle, bundles);
				if (stack != null && !stack.empty()) {
					included.add (bundle);
					cycles.add (stack);
				}
			}
		}
		return new CycleValidationResult (this, prune (cycles));
	}
	
	protected Stack<Edge> checkCycle (BundleInfo bundle, Collection<BundleInfo> bundles) {
		Traversal traversal = new DepthFirstCycleFinder (bundle);
		return traversal.traverse (bundles);
	}

	@Override
	public String getDescription() {
		return "Detects cycles in a set of bundles";
	}
	
	/**
	 * Linear scan that returns the first bundle, in the collection's iteration order, whose
	 * exports contain the package. It returns null when none does, and the walk treats that as a
	 * dead end.
	 */
	protected BundleInfo getExportingBundle (AttributeString importedPkg, Collection<BundleInfo> bundles) {
		for (BundleInfo bundle : bundles) {
			if (bundle.exports.contains(importedPkg)) {
				return bundle;
			}
		}
		return null;
	}
	
	/**
	 * A cycle is matched to any kept cycle that contains its closing edge anywhere, and the one
	 * with fewer edges stays. For example, 5-edge and 3-edge cycles through the same edge leave
	 * only the 3-edge one. Which cycle is met first follows HashSet order.
	 */
	protected Set<Stack<Edge>> prune (Set<Stack<Edge>> cycles) {
		Set<Stack<Edge>> result = new HashSet<Stack<Edge>>();
		for (Stack<Edge> cycle : cycles) {
			Edge nexus = cycle.peek();
			Stack<Edge> current = find (result, nexus);
			if (current == null) {
				result.add (cycle);
			} else {
				if (cycle.size() < current.size()) {
					result.remove (current);
					result.add (cycle);
				}
			}
		}
		return result;
	}
	
	protected Stack<Edge> find (Set<Stack<Edge>> cycles, Edge top) {
		for (Stack<Edge> cycle : cycles) {
			if (cycle.contains (top)) {
				return cycle;
			}
		}
		return null;
	}
	
	/**
	 * Equality on all three parts lets Stack.contains spot a repeated edge and lets cycle stacks
	 * be compared by value inside hash sets.
	 */
	private class Edge {
		
		private BundleInfo from, to;
		private AttributeString dependency;
		
		public Edge (BundleInfo from, AttributeString dependency, BundleInfo to) {
			this.from = from;
			this.to = to;
			this.dependency = dependency;
		}
		
		public boolean equals (Object obj) {
			return	obj instanceof Edge &&
					((Edge)obj).from.equals(from) &&
					((Edge)obj).dependency.equals(dependency) &&
					((Edge)obj).to.equals(to);
		}
		
		public int hashCode() {
			return from.hashCode() ^ dependency.hashCode() ^ to.hashCode();
		}
		
		public String toString() {
			try {
				// If naming a bundle throws, the exception is logged and null is returned, which
				// shows as the text null when concatenated.
				return from.getSymbolicName() + " -> " + dependency + " -> " + to.getSymbolicName();
			} catch (Exception e) {
				log (e);
				return null;
			}
		}
	}
	
	private interface Traversal {
		Stack<Edge> traverse (Collection<BundleInfo> bundles);
	}
	
	private class BreadthFirstCycleFinder implements Traversal {
		
		private BundleInfo bundle;
		
		public BreadthFirstCycleFinder (BundleInfo bundle) {
			this.bundle = bundle;
		}
		
		@Override
		public Stack<Edge> traverse (Collection<BundleInfo> bundles) {
			Stack<Edge> result = new Stack<Edge>();
			if (checkCycle (bundle, bundles, new HashSet<BundleInfo>(), result)) {
				return result;
			}
			return null;
		}
		
		protected boolean checkCycle (	BundleInfo bundle,
	  								Collection<BundleInfo> bundles,
	  								Collection<BundleInfo> checked,
	  								Stack<Edge> stack) {
			if (checked.contains (bundle)) {
				return false;
			}
			List<BundleInfo> exporters = new ArrayList<BundleInfo>();
			for (AttributeString importedPkg : bundle.imports) {
				BundleInfo exporter = getExportingBundle (importedPkg, bundles);
				exporters.add (exporter);
				if (exporter == null || exporter == bundle) {
					continue;
				}
				Edge edge = new Edge (bundle, importedPkg, exporter);
				if (stack.contains (edge)) {
					stack.push (edge);
					return true;
				}
			}
			checked.add (bundle);
			return false;
		}
	}
	
	private class DepthFirstCycleFinder implements Traversal {
		
		private BundleInfo bundle;
		
		public DepthFirstCycleFinder (BundleInfo bundle) {
			this.bundle = bundle;
		}
		
		/**
		 * Returns the path stack when a cycle is reachable from the start bundle, otherwise null.
		 */
		public Stack<Edge> traverse (Collection<BundleInfo> bundles) {
			Stack<Edge> result = new Stack<Edge>();
			if (checkCycle (bundle, bundles, new HashSet<BundleInfo>(), result)) {
				return result;
			}
			return null;
		}
		
		/**
		 * The shared stack is the current path. An edge already on it is pushed again and ends the
		 * walk, so the top is always the closing edge. Otherwise the edge is pushed, the exporter
		 * is walked, and the edge is popped if that branch finds nothing. Bundles fully explored
		 * without a cycle go into checked, so later branches skip them.
		 */
		protected boolean checkCycle (	BundleInfo bundle,
	  								Collection<BundleInfo> bundles,
	  								Collection<BundleInfo> checked,
	  								Stack<Edge> stack) {
			if (checked.contains (bundle)) {
				return false;
			}
			for (AttributeString importedPkg : bundle.imports) {
				BundleInfo exporter = getExportingBundle (importedPkg, bundles);
				// Unresolved imports and packages a bundle imports from itself are not edges.
				if (exporter == null || exporter == bundle) {
					continue;
				}
				Edge edge = new Edge (bundle, importedPkg, exporter);
				if (stack.contains (edge)) {
					stack.push (edge);
					return true;
				}
				stack.push (edge);
				if (checkCycle (exporter, bundles, checked, stack)) {
					return true;
				}
				stack.pop();
			}
			checked.add (bundle);
			return false;
		}
	}
}
