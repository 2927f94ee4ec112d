package elteto.goalmanagement.mape.k;

import java.util.HashMap;

/**
 * Maps each model's key to its XML text.
 */
public class ModelRepository extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
