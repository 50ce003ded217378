/*
 * Compares and validates shipment quantities. A Quantity gives one QuantityPart per component part
 * (planned, actual, loaded, short, damaged, over and others), and each part gives a value per
 * size. Every numeric comparison goes through areEquivalentWithinTolerance, whose precision comes
 * from configuration for each size, and only the sizes that getRelevantSizes picks from the route
 * rules are examined. Reconciliation walks a QuantityItem tree, caching leaf results by key and
 * detail level. Validation collects QuantityValidationError entries for exceeded maximums and for
 * missing reason codes.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class QuantityHelper
{
    /**
     * Reconciliation results keyed by item key and detail level, in the same shape the
     * isReconciled overloads accept as a cache.
     */
    private Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> _reconciledQuantities;

    public QuantityHelper()
    {
        _reconciledQuantities = new Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean>();
    }

    /**
     * True only if, for every relevant size, the given part equals the planned part within that
     * size's tolerance; when no size is relevant the loop is skipped and the result is true.
     */
    public static boolean partMatchesPlan(Quantity inQuantity, Quantity.ComponentPart inPart)
    {
        QuantityPart.Size[] sizes = getRelevantSizes();
        for (QuantityPart.Size size : sizes)
        {
            if (!areEquivalentWithinTolerance(inQuantity.get(Quantity.ComponentPart.Planned).get(size),
                                              inQuantity.get(inPart).get(size), size))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns whether the quantity is not the default values in a {@link QuantityItem}
     *
     * @param inQuantity Quantity to check
     * @return If the quantity has been modified
     */
    public static boolean isModified(Quantity inQuantity)
    {
        return isModified(inQuantity, true, true);
    }

    /**
     * The checks run in a fixed order and the first hit returns true; false means no input quality
     * (when checked), no value or reason code difference, and no value in the
     * unloaded-for-delivery or other actual-set parts.
     */
    public static boolean isModified(Quantity inQuantity, boolean inComparePlanned, boolean inCheckInputQuality)
    {
        // We have an input quality
        //  Return true
        if (inCheckInputQuality && !inQuantity.get(Quantity.ComponentPart.Actual).getInputQuality().equals(QuantityInputQuality.None))
        {
            return true;
        }

        // When comparing with the plan, actual values that differ from planned by more than
        // tolerance count as modified.
        if (!partMatchesPlan(inQuantity, Quantity.ComponentPart.Actual) && inComparePlanned)
        {
            return true;
        }

        // When not comparing with the plan, any non-empty actual part counts, whatever the plan
        // holds.
        if (!inQuantity.get(Quantity.ComponentPart.Actual).isEmpty() && !inComparePlanned)
        {
            return true;
        }

        if (hasCodeForPart(inQuantity, Quantity.ComponentPart.UnloadedForDelivery) ||
                has(inQuantity.get(Quantity.ComponentPart.UnloadedForDelivery)))
        {
            return true;
        }

        // The Actual part's values are left out here because the two checks above already judged
        // them, but a reason code on Actual still counts.
        for (Quantity.ComponentPart subPart : Quantity.ComponentPart.getActualSet())
        {
            QuantityPart quantityPart = inQuantity.get(subPart);
            if (hasCodeForPart(inQuantity, subPart) || (subPart != Quantity.ComponentPart.Actual && has(quantityPart)))
            {
                return true;
            }
        }

        // Quantity is considered unmodified
        return false;
    }

    /**
     * Returns whether there is a reason code specified for any part
     *
     * @param inQuantity Quantity to check
     * @return If there are reason codes
     */
    public static boolean hasReasonCodes(Quantity inQuantity)
    {
        // Iterates every component part, including Planned.
        for (Quantity.ComponentPart componentPart : Quantity.ComponentPart.values())
        {
            if (hasCodeForPart(inQuantity, componentPart))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether a quantity part has a reason code
     *
     * @param inQuantity       The quantity to check
     * @param inComponentPart The requested part
     * @return If there is a reason code specified for a specific part of the quantity
     */
    public static boolean hasCodeForPart(Quantity inQuantity, Quantity.ComponentPart inComponentPart)
    {
        QuantityReasonCode quantityReasonCode = inQuantity.get(inComponentPart).getReasonCode();
        // A null reason code and a code whose text is null or empty both count as no code.
        return quantityReasonCode != null && !TextUtils.isEmpty(quantityReasonCode.getCode());
    }

    /**
     * Returns whether a quantity has any non-zero values
     *
     * @param inQuantityPart The quantity to check
     * @return If the quantity has any valued quantities
     */
    public static boolean has(QuantityPart inQuantityPart)
    {
        // True at the first relevant size whose value differs from zero by more than tolerance;
        // with no relevant sizes it stays false.
        boolean retVal = false;
        QuantityPart.Size[] sizes = getRelevantSizes();
        for (QuantityPart.Size size : sizes)
        {
            if (!areEquivalentWithinTolerance(inQuantityPart.get(size), 0.0, size))
            {
                retVal = true;
            }

            if (retVal)
            {
                break;
            }
        }

        return retVal;
    }

    /**
     * Returns whether any of the actual quantity parts have a value
     *
     * @param inQuantity Quantity to check
     * @return If the quantity has any actual quantities
     */
    public static boolean hasAnyActual(Quantity inQuantity)
    {
        for (Quantity.ComponentPart part : Quantity.ComponentPart.getActualSet())
        {
            if (has(inQuantity.get(part)))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean hasAnyUnloadedForDelivery(Quantity inQuantity)
    {
        // Same test as hasAnyActual, but over the pre-delivery set of parts.
        for (Quantity.ComponentPart part : Quantity.ComponentPart.getPreDeliverySet())
        {
            if (has(inQuantity.get(part)))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether the loaded quantity parts are greater than or equal to the planned
     *
     * @param inQuantityPart Quantity to check
     * @return If the quantity has been completely loaded
     */
    public static boolean isLoaded(Quantity inQuantityPart)
    {
        QuantityPart componentPartLoaded = inQuantityPart.get(Quantity.ComponentPart.Loaded);
        QuantityPart componentPartPlanned = inQuantityPart.get(Quantity.ComponentPart.Planned);

        QuantityPart.Size[] sizes = getRelevantSizes();
        for (QuantityPart.Size size : sizes)
        {
            // A size fails only when loaded is below planned and the gap exceeds tolerance;
            // loading above plan still counts as loaded. Example at precision 1: planned 10 and
            // loaded 9.96 differ by 0.04, which rounds to 0.0, so the item is still loaded.
            if ((componentPartLoaded.get(size) < componentPartPlanned.get(size))
                && !QuantityHelper.areEquivalentWithinTolerance(componentPartPlanned.get(size), componentPartLoaded.get(size), size))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns whether all the unloaded values of the remaining parts of a QuantityItem have been met
     *
     * @param inQuantityItem QuantityItem to check
     * @return If the QuantityItem has been completely unloaded
     */
    public static boolean isUnloaded(QuantityItem inQuantityItem)
    {
        QuantityPart.Size[] sizes = getRelevantSizes();
        for (QuantityPart.Size size : sizes)
        {
            // Compares against the remaining part rather than planned: a size fails when remaining
            // exceeds unloaded beyond tolerance.
            if ((inQuantityItem.getRemaining().get(size) > inQuantityItem.getQuantity().get(Quantity.ComponentPart.Unloaded)
                    .get(size)) && !areEquivalentWithinTolerance(inQuantityItem.getRemaining().get(size),
                                                                 inQuantityItem.getQuantity().get(Quantity.ComponentPart.Unloaded)
                                                                         .get(size), size))
            {
                return false;
            }
        }

        return true;
    }

    public static boolean isReconciled(QuantityItem inQuantityItem,
                                       List<QuantityReasonCode> inReasonCodes,
                                       Quantity.ComponentPart inPrimaryPart,
                                       Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> _reconciledQuantities)
    {
        // Lets callers pass their own cache, so several checks over the same tree can share leaf
        // results.
        return isReconciled(inQuantityItem, _reconciledQuantities, inReasonCodes, inPrimaryPart);
    }

    public static boolean isReconciled(QuantityItem inQuantityItem,
                                       List<QuantityReasonCode> inReasonCodes,
                                       Quantity.ComponentPart inPrimaryPart)
    {
        // A fresh cache per call means nothing is shared between calls.
        return isReconciled(inQuantityItem, new Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean>(), inReasonCodes, inPrimaryPart);
    }

    public static boolean isReconciled(QuantityItem inQuantityItem,
                                       Quantity.ComponentPart inPrimaryPart)
    {
        // A null reason code list turns off every reason-code check in the quantity-level
        // isReconciled, so only values decide.
        return isReconciled(inQuantityItem, new Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean>(), null, inPrimaryPart);
    }

    private static boolean isReconciled(QuantityItem inQuantityItem,
                                        Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> _reconciledQuantities,
                                        List<QuantityReasonCode> inReasonCodes,
                                        Quantity.ComponentPart inPrimaryPart)
    {
        Pair<PrimaryKey, DetailLevel> key = new Pair<>(inQuantityItem.getKey(), inQuantityItem.getDetailLevel());
        boolean retVal;

        // A hit can come from a leaf or pickup result stored earlier in the same recursion or by
        // the caller.
        if (_reconciledQuantities.containsKey(key))
        {
            retVal = _reconciledQuantities.get(key);
        }
        else
        {
            // With UnloadedForDelivery as the primary part, pickup quantities count as reconciled
            // without checking values or children.
            if (inPrimaryPart == Quantity.ComponentPart.UnloadedForDelivery && inQuantityItem.getQuantity().getType() == QuantityType.Pickup)
            {
                retVal = true;
                _reconciledQuantities.put(new Pair<>(inQuantityItem.getKey(), inQuantityItem.getDetailLevel()), retVal);
            }
            else
            {
                // A parent is reconciled only if every child is; the loop stops at the first
                // failure, so later children are not evaluated or cached. Parents themselves are
                // not stored in the cache, so their result is rebuilt from the children on each
                // call.
                if ((inQuantityItem.getChildren() != null) && inQuantityItem.getChildren().size() > 0)
                {
                    retVal = true;
                    for (QuantityItem subItem : inQuantityItem.getChildren())
                    {
                        if (!isReconciled(subItem, _reconciledQuantities, inReasonCodes, inPrimaryPart))
                        {
                            retVal = false;
                            break;
                        }
                    }
                }
                else
                {
                    // A leaf must reconcile by value, and also must not be an empty order unless
                    // the route rules count empty orders as reconciled.
                    retVal = isReconciled(inQuantityItem.getQuantity(), inReasonCodes, inPrimaryPart) &&
                            (RouteRules.isEmptyOrderConsideredReconciled() || !isEmptyOrder(inQuantityItem));

                    // A cancelled item is always reconciled, overriding the result computed above.
                    if (inQuantityItem.isCancelled())
                    {
                        retVal = true;
                    }

                    _reconciledQuantities.put(new Pair<>(inQuantityItem.getKey(), inQuantityItem.getDetailLevel()), retVal);
                }
            }
        }

        return retVal;
    }

    public static boolean isReconciled(Quantity inQuantity,
                                       List<QuantityReasonCode> inReasonCodes,
                                       Quantity.ComponentPart inPrimaryPart)
    {
        QuantityPart.Size[] sizes = getRelevantSizes();
        // Over amounts are counted only when both the over-value rule and the OSD quantity rule
        // are on.
        boolean includeOverReceived = RouteRules.includeOverValueInQuantityValidation() && RouteRules.areOSDQuantitiesEnabled();
        boolean skipIfMinimumQuantities = RouteRules.skipQuantityValidationIfPlannedIsZero();
        // Reason codes are checked only when a list is supplied; with a null list this stays
        // false.
        boolean hasRequiredReasonCodes = inReasonCodes != null && areReasonCodesValid(inQuantity, inReasonCodes, inPrimaryPart);

        boolean isSizeReconciled = false;
        for (QuantityPart.Size size : sizes)
        {
            boolean isEmpty = areEquivalentWithinTolerance(inQuantity.get(Quantity.ComponentPart.Planned).get(size), 0, size);
            boolean skipQtyValidation = skipIfMinimumQuantities && isEmpty;
            // A size skips the value balance when its planned value is zero and that skip rule is
            // on, or when over amounts are excluded and the required reason codes are present.
            skipQtyValidation = skipQtyValidation ||
                    !includeOverReceived && hasRequiredReasonCodes;

            isSizeReconciled = isQuantityValueReconciled(
                    inQuantity.get(inPrimaryPart).get(size),
                    inQuantity.get(Quantity.ComponentPart.Short).get(size),
                    inQuantity.get(Quantity.ComponentPart.Damaged).get(size),
                    inQuantity.get(Quantity.ComponentPart.Over).get(size),
                    inQuantity.get(Quantity.ComponentPart.Planned).get(size),
                    size,
                    includeOverReceived,
                    skipQtyValidation);

            // Reason codes were supplied but are not valid, so the size is not reconciled unless validation is skipped.
            if (inReasonCodes != null && !skipQtyValidation && !hasRequiredReasonCodes)
            {
                isSizeReconciled = false;
            }

            // Stops at the first unreconciled size; with no relevant sizes the loop never runs and
            // the result stays false.
            if (!isSizeReconciled)
            {
                break;
            }
        }

        // Actual differs from UnloadedForDelivery, so this fallback recurses at most one level.
        if (!isSizeReconciled && inPrimaryPart == Quantity.ComponentPart.UnloadedForDelivery)
        {
            // Fall back to the Actual part: reconciled if it has a value or reconciles on its own
            isSizeReconciled = !inQuantity.get(Quantity.ComponentPart.Actual).isEmpty() ||
                    isReconciled(inQuantity, inReasonCodes, Quantity.ComponentPart.Actual);
        }

        return isSizeReconciled;
    }

    /**
     * Reconciled when delivered plus short plus damaged, less over when included, equals planned
     * within tolerance. Example: planned 10, delivered 8, short 1, damaged 1 gives 10 - 0 - 10 =
     * 0, so it is reconciled; with over included, delivered 12 and over 2 also give 0.
     */
    private static boolean isQuantityValueReconciled(double inDelivered,
                                                     double inShort,
                                                     double inDamaged,
                                                     double inOver,
                                                     double inPlanned,
                                                     QuantityPart.Size inSize,
                                                     boolean inIncludeOver,
                                                     boolean inSkipValidation)
    {
        if (inSkipValidation)
        {
            return true;
        }

        double shortOrDamagedOffset = inDelivered + inShort + inDamaged;
        if (!inIncludeOver)
        {
            // Only the local copy changes; the caller's value is untouched.
            inOver = 0;  // discount "over" amount in isSizeReconciled calculations
        }

        double valueDiff = shortOrDamagedOffset - inOver - inPlanned;
        return areEquivalentWithinTolerance(valueDiff, 0, inSize);
    }

    public static boolean areEquivalent(Quantity inLhs, Quantity inRhs)
    {
        // Two quantities are equivalent only if every component part matches on every relevant
        // size and on its reason code.
        for (Quantity.ComponentPart componentPart : Quantity.ComponentPart.values())
        {
            QuantityPart lhsPart = inLhs.get(componentPart);
            QuantityPart rhsPart = inRhs.get(componentPart);

            for (QuantityPart.Size size : getRelevantSizes())
            {
                if (!areEquivalentWithinTolerance(lhsPart.get(size), rhsPart.get(size), size))
                {
                    return false;
                }
            }

            QuantityReasonCode lhsReasonCode = lhsPart.getReasonCode();
            QuantityReasonCode rhsReasonCode = rhsPart.getReasonCode();

            // Reason codes match when they are the same reference (including both null) or are
            // both non-null and equal.
            if (lhsReasonCode != rhsReasonCode && (lhsReasonCode == null || rhsReasonCode == null || !lhsReasonCode.equals(rhsReasonCode)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Precision 2 gives a tolerance of 0.01, precision 1 gives 0.1, and precision 0 (always the
     * case for Count) or any negative configured value gives 1.
     */
    public static double getTolerance(QuantityPart.Size inSize)
    {
        // Determine the desired precision of the quantity size, then return the tolerance we want to use...
        // If we wanted a precision of 1, that would return a tolerance of .1 (assuming the inputs are tenths)
        int precision = getPrecision(inSize);
        if (precision <= 0)
        {
            return 1; // Normally, this would be 10^0 = 1 and 1/1 = 1, so just return that in the case of an anomolous value for precision.
        }

        return 1d / Math.pow(10d, precision);
    }

    public static boolean areEquivalentWithinTolerance(double inLhs, double inRhs, QuantityPart.Size inSize)
    {
        //  Equal?
        //   return true
        if (inLhs == inRhs)
        {
            return true;
        }

        // The absolute difference is rounded to the size's precision before the strict less-than
        // test. Example at precision 1: 0.04 rounds to 0.0, which is below 0.1, so the values are
        // equivalent; 0.06 rounds to 0.1, which is not below 0.1, so they differ. For Count, 0.5
        // rounds down to 0 and still matches, while 0.6 rounds to 1 and does not.
        double difference = Math.abs(inLhs - inRhs);

        int precision = getPrecision(inSize);

        // Round the difference to the desired precision
        double positiveDifference = round(difference, precision);

        // Return whether the difference is less than the tolerance
        return positiveDifference < getTolerance(inSize);
    }

    private static int getPrecision(QuantityPart.Size inSize)
    {
        // Sizes One to Three read their precision from configuration, defaulting to 1; Count is
        // fixed at 0; any other size keeps 1.
        int precision = 1;

        if (QuantityPart.Size.One == inSize)
        {
            precision = ConfigurationManager.getInstance().getValue("SIZE1PRECISION", 1);
        }
        else if (QuantityPart.Size.Two == inSize)
        {
            precision = ConfigurationManager.getInstance().getValue("SIZE2PRECISION", 1);
        }
        else if (QuantityPart.Size.Three == inSize)
        {
            precision = ConfigurationManager.getInstance().getValue("SIZE3PRECISION", 1);
        }
        else if (QuantityPart.Size.Count == inSize)
        {
            precision = 0;
        }

        return precision;
    }

    /**
     * Round to certain number of decimals
     *
     * @param d             Value to round
     * @param decimalPlaces to round to
     * @return Rounded value
     */
    private static double round(double d, int decimalPlaces)
    {
        // Building from the double's string form keeps 0.1 as 0.1 rather than its binary
        // expansion. HALF_DOWN sends exact halves down, so 0.05 at one place becomes 0.0. A NaN or
        // infinite input makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(d));
        bigDecimal = bigDecimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_DOWN);
        d = bigDecimal.doubleValue();
        return d;
    }

    public static List<QuantityValidationError> getQuantityValidationErrors(Context inContext, Quantity inQuantity,
                                                                            Iterable<QuantityReasonCode> inReasonCodes,
                                                                            Quantity.ComponentPart inPrimaryPart)
    {
        ArrayList<QuantityValidationError> retVal = new ArrayList<>();

        // Default to skip quantity validation to false. A configuration flag controls this.
        // Additionally, if this check is enabled, only skip quantity validation if it's empty
        // for all sizes.
        boolean skipQuantityValidation = RouteRules.skipQuantityValidationIfPlannedIsZero();

        QuantityPart.Size[] relevantSizes = getRelevantSizes();

        // The maximum checks always run, even when the reason-code checks below are skipped.
        retVal.addAll(verifyQuantityIsBelowMaximum(inContext, inQuantity, inPrimaryPart, relevantSizes));

        boolean isEmpty = true;
        // After the loop, isEmpty is true only if planned is zero for every relevant size, because
        // it breaks at the first non-zero size; with no relevant sizes it stays true.
        for (QuantityPart.Size size : relevantSizes)
        {
            // Check whether the planned quantity is zero for this size.
            isEmpty = areEquivalentWithinTolerance(inQuantity.get(Quantity.ComponentPart.Planned).get(size), 0,
                                                   size);

            if (isEmpty)
            {
                continue;
            }

            // Otherwise, don't skip validation.
            break;
        }

        // Check required reason codes...
        if (!(skipQuantityValidation && isEmpty))
        {
            // Adds one error for each part in the primary part's set that needs a reason code but
            // has none.
            for (Quantity.ComponentPart componentPart : Quantity.ComponentPart.getComponentSetForPrimaryPart(inPrimaryPart))
            {
                if (isReasonCodeRequiredForPart(inQuantity, componentPart, inReasonCodes))
                {
                    if (!hasCodeForPart(inQuantity, componentPart))
                    {
                        retVal.add(getValidationErrorForPart(componentPart));
                    }
                }
            }
        }
        return retVal;
    }

    public static List<QuantityValidationError> verifyQuantityIsBelowMaximum(Context inContext, Quantity inQuantity, Quantity.ComponentPart inPrimaryPart)
    {
        return verifyQuantityIsBelowMaximum(inContext, inQuantity, inPrimaryPart, getRelevantSizes());
    }

    public static List<QuantityValidationError> verifyQuantityIsBelowMaximum(Context inContext, Quantity inQuantity, Quantity.ComponentPart inPrimaryPart, QuantityPart.Size[] inSizes)
    {
        List<QuantityValidationError> retVal = new ArrayList<>();

        // The two checks are independent, so one size can add two errors.
        for (QuantityPart.Size size : inSizes)
        {
            double actual = inQuantity.get(inPrimaryPart).get(size);
            double planned = inQuantity.get(Quantity.ComponentPart.Planned).get(size);

            int maxQty = RouteRules.getMaximumQuantity(size);
            int maxPctOverPlan = RouteRules.getMaximumPercentAbovePlanned(size);

            // The absolute maximum applies only when planned is itself within it; a plan above the
            // maximum lets actual exceed it too.
            if (planned <= maxQty && actual > maxQty)
            {
                String formattedQty = QuantityPresenter.formatValue((double) maxQty, size);
                String sizeAlias = QuantityPresenter.getSizeAlias(size);
                QuantityValidationError error = new QuantityValidationError(
                        QuantityValidationError.Type.QuantityMaximumExceeded,
                        inContext.getString(R.string.maximum_quantity_exceeded, formattedQty, sizeAlias));
                retVal.add(error);
            }

            // The percentage check needs a positive plan to avoid dividing by zero. Example:
            // planned 10, actual 12 and a 10 percent limit give an overage of 0.2, which exceeds
            // 0.1, so an error is added; dividing by 100.0 avoids integer division.
            if (planned > 0.0)
            {
                double overage = (actual - planned) / planned;
                if (overage > maxPctOverPlan / 100.0)
                {
                    String sizeAlias = QuantityPresenter.getSizeAlias(size);
                    String message = inContext.getString(R.string.maximum_quantity_differential_exceeded, sizeAlias, maxPctOverPlan);
                    retVal.add(new QuantityValidationError(QuantityValidationError.Type.QuantityMaximumExceeded, message));
                }
            }
        }
        return retVal;
    }

    public static boolean areReasonCodesValid(Quantity inQuantity, Iterable<QuantityReasonCode> inReasonCodes, Quantity.ComponentPart inPrimaryPart)
    {
        // Returns false at the first part that needs a reason code but lacks one, using the same
        // per-part rule as getQuantityValidationErrors.
        for (Quantity.ComponentPart componentPart : Quantity.ComponentPart.getComponentSetForPrimaryPart(inPrimaryPart))
        {
            if (isReasonCodeRequiredForPart(inQuantity, componentPart, inReasonCodes) &&
                    !hasCodeForPart(inQuantity, componentPart))
            {
                return false;
            }
        }

        return true;
    }

    public static boolean isOverPlan(QuantityItem inQuantityItem, Quantity.ComponentPart inQuantityPart)
    {
        QuantityPart plannedOrRemaining = inQuantityItem.getQuantity().get(Quantity.ComponentPart.Planned);
        // Unloaded is measured against what remains, not against the plan.
        if (inQuantityPart == Quantity.ComponentPart.Unloaded)
        {
            plannedOrRemaining = inQuantityItem.getRemaining();
        }
        QuantityPart quantityPart = inQuantityItem.getQuantity().get(inQuantityPart);
        for (QuantityPart.Size size : getRelevantSizes())
        {
            // Over plan means at least one relevant size exceeds the reference by more than
            // tolerance.
            if (quantityPart.get(size) > plannedOrRemaining.get(size) &&
                    !areEquivalentWithinTolerance(quantityPart.get(size), plannedOrRemaining.get(size), size))
            {
                return true;
            }
        }

        return false;
    }

    public static int compareTimestamps(Quantity inLhs, Quantity inRhs, Quantity.ComponentPart inQuantityPart)
    {
        int retVal;
        // This is a reference comparison: the same object, or both null, gives 0. Two distinct
        // timestamps with equal times fall to the difference below, which is also 0.
        if (inLhs.get(inQuantityPart).getInputTimestamp() == inRhs.get(inQuantityPart).getInputTimestamp())
        {
            retVal = 0;
        }
        else if (inLhs.get(inQuantityPart).getInputTimestamp() == null)
        {
            // A missing timestamp sorts before a present one.
            retVal = -1;
        }
        else if (inRhs.get(inQuantityPart).getInputTimestamp() == null)
        {
            retVal = 1;
        }
        else
        {
            // Otherwise the result is the difference of the two getTime() values, narrowed to int.
            long diff = inLhs.get(inQuantityPart).getInputTimestamp().getTime() - inRhs.get(inQuantityPart)
                    .getInputTimestamp().getTime();
            retVal = (int) diff;
        }

        return retVal;
    }

    private static boolean isReasonCodeRequiredForPart(Quantity inQuantity, Quantity.ComponentPart inQuantityPart, Iterable<QuantityReasonCode> inReasonCodes)
    {
        // No reason code is needed unless the route rules require one for this quantity type and
        // part.
        if (!RouteRules.isReasonCodeRequired(inQuantity.getType(),
                                             inQuantityPart, inReasonCodes))
        {
            return false;
        }

        // Actual and unloaded-for-delivery parts need a reason code when they differ from the plan.
        if (inQuantityPart == Quantity.ComponentPart.Actual || inQuantityPart == Quantity.ComponentPart.UnloadedForDelivery)
        {
            // Actual and unloaded-for-delivery parts need a reason code when they differ from the
            // plan.
            return !partMatchesPlan(inQuantity, inQuantityPart);
        }
        // Otherwise, check the selected quantity part for a value.
        return has(inQuantity.get(inQuantityPart));
    }

    private static QuantityValidationError getValidationErrorForPart(Quantity.ComponentPart inQuantityPart)
    {
        QuantityValidationError retVal;
        // Only these five parts have an error type; callers iterate getComponentSetForPrimaryPart,
        // so any other part it yields makes validation throw.
        switch (inQuantityPart)
        {
            case Actual:
                retVal = new QuantityValidationError(QuantityValidationError.Type.RequiredActualReasonCode);
                break;

            case Over:
                retVal = new QuantityValidationError(QuantityValidationError.Type.RequiredOverReasonCode);
                break;

            case Short:
                retVal = new QuantityValidationError(QuantityValidationError.Type.RequiredShortReasonCode);
                break;

            case Damaged:
                retVal = new QuantityValidationError(QuantityValidationError.Type.RequiredDamagedReasonCode);
                break;

            case UnloadedForDelivery:
                retVal = new QuantityValidationError(QuantityValidationError.Type.RequiredUnloadedForDeliveryReasonCode);
                break;

            default:
                throw new IllegalArgumentException("no validation error exists for " + inQuantityPart);
        }

        return retVal;
    }

    private static QuantityPart.Size[] getRelevantSizes()
    {
        boolean hideSizes = RouteRules.isRatioModeEnabled();
        // Hiding all sizes takes precedence over ratio mode and leaves only Count; ratio mode
        // leaves only the unit of service; otherwise the shown sizes are kept in enum order, and
        // the array may be empty.
        if (RouteRules.hideAllSizes())
        {
            return new QuantityPart.Size[]{QuantityPart.Size.Count};
        }

        if (hideSizes)
        {
            return new QuantityPart.Size[]{RouteRules.getUnitOfService()};
        }

        List<QuantityPart.Size> outList = new ArrayList<>();

        for (QuantityPart.Size size : QuantityPart.Size.values())
        {
            if (RouteRules.showSize(size))
            {
                outList.add(size);
            }
        }

        return outList.toArray(new QuantityPart.Size[0]);
    }

    private static boolean isEmptyOrder(QuantityItem inOrder)
    {
        // Only order-level items count as empty orders; null children count as no children.
        return inOrder.getDetailLevel() == DetailLevel.Order && (inOrder.getChildren() == null || inOrder.getChildren().isEmpty());
    }
}
