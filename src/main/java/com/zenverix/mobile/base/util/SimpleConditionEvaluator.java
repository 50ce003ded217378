package com.zenverix.mobile.base.util;

import com.zenverix.mobile.base.entities.Question;

public class SimpleConditionEvaluator 
{
    private final static String STR_NOT = "NOT";
    /**
     * Tolerance used by ==, >= and <=, which widen the range by 0.01. < and > use no tolerance.
     */
    private final static double COMPARISON_PRECISION = 0.01;
    private final static String STR_EQUALS = "==";
    private final static String STR_GTR = ">";
    private final static String STR_LSS = "<";
    private final static String STR_GTREQ = ">=";
    private final static String STR_LSSEQ = "<=";
    private final static String STR_CONTAINS = "CONTAINS"; // TODO: Support contains, startsWith, endsWith
    private final static String STR_STARTSWITH = "STARTSWITH";
    private final static String STR_ENDSWITH = "ENDSWITH";
    
    // Two-character operators come before their one-character prefixes so that they are matched first
    private enum Operator
    {
        /**
         * The order matters because the first prefix match wins. The order is EQUALS, >=, <=, >,
         * <, so ">=" is never read as ">".
         */
        EQUALS, GTREQ, LSSEQ, GTR, LSS, CONTAINS, STARTSWITH, ENDSWITH;
        
        @Override
        public String toString()
        {
            switch(this)
            {
                case EQUALS:        return STR_EQUALS;
                case LSS:           return STR_LSS;
                case GTR:           return STR_GTR;
                case GTREQ:         return STR_GTREQ;
                case LSSEQ:         return STR_LSSEQ;
                case CONTAINS:      return STR_CONTAINS;
                case STARTSWITH:    return STR_STARTSWITH;
                case ENDSWITH:      return STR_ENDSWITH;
            }
            
            return null;
        }
    }
        
    /**
     * Compares the given value using the given condition. The type of value provided determines how the condition
     * is evaluated. See the static EvaluateXXX functions for a list of operators each type supports.
     * @param type The type of data passed in
     * @param value The value to evaluate
     * @param condition The condition to evaluate against
     * @return The result of evaluating the given value against the given condition
     * @throws IllegalArgumentException
     */
	public static boolean Evaluate(Question.ResponseType type, String value, String condition) throws IllegalArgumentException
	{
	    // A missing answer never satisfies a condition, even a NOT one.
	    if(value == null)
	    {
	        return false;
	    }
	    
	    // First we determine the operator being used
	    final String trimmedCondition = condition.trim();
	    
	    boolean positive = true;
	    int count = 0;
	    String trimmedConditionWithOperator = trimmedCondition;
	    
	    // Next, if the query is a negative comparison, store that we are using the negative comparison instead
	    if(trimmedCondition.startsWith(STR_NOT))
	    {
	        positive = false;
	        count = trimmedCondition.indexOf(STR_NOT) + STR_NOT.length();
	        trimmedConditionWithOperator = trimmedCondition.substring(count).trim();
	    }
	    
	    Operator operator = null;
	    String operatorString = "";
	    
	    for(Operator cur : Operator.values())
	    {
	        operatorString = cur.toString();
	        if(operatorString == null)
	        {
	            continue;
	        }
	        
	        if(trimmedConditionWithOperator.startsWith(operatorString))
	        {
	            // We keep track of what operator we are using, the operand (the string remaining after the operator)
	            // is the string we really want to evaluate against
	            operator = cur;
	            break;
	        }
	    }
	    
	    if(operator == null)
	    {
	    	throw new IllegalArgumentException("Operator does not exist for condition " + trimmedConditionWithOperator);
	    }
	    
	    // The operator starts at index 0 because it was matched with startsWith, so the operand is
	    // everything after it, trimmed. Example: ">= 5" gives operand "5".
	    count = trimmedConditionWithOperator.indexOf(operatorString);
	    String operand = trimmedConditionWithOperator.substring(count + operatorString.length()).trim();
	
	    // Based on the data type we handle the given operator and operand (the data remaining in the string after
	    // we strip the operator).
	    if(type == Question.ResponseType.Numeric)
	    {
	        // Double.valueOf throws NumberFormatException for a value that is not numeric. That is
	        // an IllegalArgumentException subtype.
	        boolean result = EvaluateNumeric(Double.valueOf(value), operator, operand);
	        
	        // NOT is applied by inverting the operator's result.
	        return (result == positive);
	    }
	    else if(type == Question.ResponseType.Boolean)
	    {
	        boolean result = EvaluateBoolean(Boolean.valueOf(value), operator, operand);
	
	        return (result == positive);
	    }
	    
	    // Other response types throw. The message reports the class of value, which is always
	    // String, not the response type.
	    throw new IllegalArgumentException("Evaluation not supported for type " + value.getClass().getName());
	}
	
	/**
	 * Evaluates a numeric value (a number) against the given operand using the given floating point based operator.
	 * Supported operators:
	 * ==, <=, >=, <, >
	 * @param value The value being compared
	 * @param operator The operator used for the comparison
	 * @param strreference The reference to compare against, who's value is interpreted based on the operator
	 * @return True if the comparison was valid, otherwise false
	 */
	private static boolean EvaluateNumeric(double value, Operator operator, String strreference) throws IllegalArgumentException
	{
	    // A reference that is not numeric throws NumberFormatException.
	    final double reference = Double.parseDouble(strreference);
        
	    double high;
	    double low;
        
        switch(operator)
        {
	        case EQUALS:
	            // Example: reference 5 matches any value from 4.99 to 5.01 inclusive.
	            high = reference + COMPARISON_PRECISION;
	            low = reference - COMPARISON_PRECISION;
	            
	            return (value >= low && value <= high);
	            
	        case LSS:
	            return (value < reference);

	        case GTR:
	            return (value > reference);
	            
	        case GTREQ:
	            // Example: ">= 5" accepts 4.995. Because of the tolerance, a value just below the
	            // reference still passes.
	            low = reference - COMPARISON_PRECISION;
	            
	            return (value >= low);
	            
	        case LSSEQ:
	            high = reference + COMPARISON_PRECISION;
	            
	            return (value <= high);
	
	        default:
	            throw new IllegalArgumentException("Operator " + operator.toString() + " not supported for numeric evaluation");
        }
	}
	
	/**
	 * Evaluates a boolean value (a true or false) against the given operand using the given boolean based operator.
	 * Supported operators:
	 * ==
	 * @param value The value being compared
	 * @param operator The operator used for the comparison
	 * @param strreference The reference to compare against, who's value is interpreted based on the operator
	 * @return True if the comparison was valid, otherwise false
	 */
	public static boolean EvaluateBoolean(boolean value, Operator operator, String strreference) throws IllegalArgumentException
	{            
	    // parseBoolean is true only for "true", ignoring case. Any other operand, including an
	    // empty one, compares as false.
	    final boolean reference = Boolean.parseBoolean(strreference);
        
	    switch(operator)
	    {
	        case EQUALS:
	        	// Boolean.valueOf(value) in Evaluate treats any string other than "true" as false
	        	// in the same way.
	        	return (value == reference);
	    }
	    
	    throw new IllegalArgumentException("Operator " + operator.toString() + " not supported for boolean evaluation");
	}
}
