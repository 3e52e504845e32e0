/*
 * Stand-in for the bridge of the broker admin API, which cannot be had here: a flow's
 * transformations, in the order they apply.
 */
package com.ibm.micro.admin.bridge;

import java.util.ArrayList;
import java.util.List;

public class TransformationDefinitionList {

	private final List<TransformationDefinition> transformations = new ArrayList<TransformationDefinition>();

	public void addTransformation(TransformationDefinition transformation) {
		transformations.add(transformation);
	}

	public List<TransformationDefinition> getTransformations() {
		return transformations;
	}
}
