package com.zenverix.mobile.amx.ui.presenters;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;

import java.util.List;

/**
 * Presenter class responsible for centralizing all logic related to presenting the fields of a quantity item.
 */
public class QuantityItemPresenter extends Presenter
{

	/**
	 * Builds a presenter for the provided quantity item.
	 * @param item The quantity item whose data should be provided via this presenter.
	 */
	public QuantityItemPresenter(final QuantityItem item)
	{
		_item = item;
	}

	/*
	  List of user defined metadata, loaded on first use
	 */
	private List<UserDefinedFieldMetadata> _metadataList;

	/**
	 * Gets the item's identifier.
	 * @return The item's identifier.
	 */
	public String getIdentifier()
	{
		return _item.getIdentifier();
	}

	/**
	 * Gets an item descriptor.
	 * @return An item descriptor.
	 */
	public String getDescriptor()
	{
		return _item.getDescriptor();
	}

	/**
	 * Gets the package type id.
	 * @return The package type id.
	 */
	public String getPackageTypeIdentifier()
	{
		return _item.getPackageTypeId();
	}

	/**
	 * Gets the sku id.
	 * @return the sku id.
	 */
	public String getSkuIdentifier()
	{
		return _item.getSkuId();
	}

	/**
	 * Gets the sku description.
	 * @return the sku description.
	 */
	public String getSkuDescriptor()
	{
		return _item.getSkuDescription();
	}

	/**
	 * Gets instructions.
	 * @return instructions.
	 */
	public String getInstructions()
	{
		return _item.getInstructions();
	}

	/**
	 * Gets the contact information if available.
	 * @return The contact information, or null if not at Stop level.
	 */
	public String getContactInformation()
	{
		if (_item.getDetailLevel() != DetailLevel.Stop)
		{
			return null;
		}
		else
		{
			// The detail item is assumed to be a Stop whenever the detail level is Stop; any other
			// type would fail this cast.
			Stop stop = (Stop) _item.getDetailItem();
			StringBuilder result = new StringBuilder();
			boolean hasAlternateContact = stop.getAlternateContactName() != null && !stop.getAlternateContactName().isEmpty();
			boolean hasPrimaryContact = stop.getContactName() != null && !stop.getContactName().isEmpty();

			// The caption is written only when there is at least one contact, so a stop with
			// neither gives an empty string rather than null.
			if(hasPrimaryContact || hasAlternateContact)
			{
				result.append(getContext().getString(R.string.contacts_caption));
			}

			if (hasPrimaryContact)
			{
				result.append(stop.getContactName());
				if (hasAlternateContact)
				{
					result.append("/ ");
				}
			}

			if (hasAlternateContact)
			{
				result.append(stop.getAlternateContactName());
			}
			return result.toString();
		}
	}


	/**
	 * Get's the additional information in the event there is one for each detail level for a quantity item.
	 * @return the additional information
	 */
	public String getAdditionalInformation()
	{
		// Each detail level has its own source of extra text; any other level gives an empty
		// string.
		if (_item.getDetailLevel() == DetailLevel.Stop)	// Get Contact Information
		{
			return getContactInformation();
		}
		else if (_item.getDetailLevel() == DetailLevel.LineItem)
		{
			return getAllVisibleLineItemUserDefinedDataAsString();
		}
		else if (_item.getDetailLevel() == DetailLevel.Order)
		{
			return getAllVisibleOrderUserDefinedDataAsString();
	 	}
		return "";
	}

	/**
	 * Gets a formatted string representation of the item's Sku ID and Description, if present.
	 * @return For example <code>1234 - 100 Mile Picnic Basket</code>; will return just the Sku ID if there is no description.
	 */
	public CharSequence getSkuIdAndDescription()
	{
		// A null SKU id is treated as empty, so a description alone gives " - <description>".
		String skuId = _item.getSkuId() == null ? "" : _item.getSkuId();
		if (! TextUtils.isEmpty(_item.getSkuDescription()))
		{
			skuId = skuId + " - " + _item.getSkuDescription();
		}
		return skuId;
	}

	/**
	 * Gets a formatted string representation of the item's Descriptor and Sku ID/Description, if present.
	 * @return For example <code>1234 - Picnic Basket\n100 Mile Picnic Basket</code>.
	 */
	public CharSequence getDescriptorAndSku()
	{
		SpannableStringBuilder result = new SpannableStringBuilder();
		result.append(getDescriptor());
		CharSequence sku = getSkuIdAndDescription();
		// The newline is added only when there is SKU text, so the result never ends with a
		// trailing blank line.
		if (! TextUtils.isEmpty(sku))
		{
			result.append(getNewline());
			result.append(sku);
		}

		return result;
	}

	/**
	 * Determines all user defined fields that have been configured to be "VISIBLE_VERIFYORDER" on the Verify Order Item screen.
	 * At most three such fields are considered; fields without a formatted value are skipped.
	 * @return A string with all of the value names that have been configured to show on Verify Order
	 * item screen displayed as: &lt;UDF1 Name&gt; &lt;UDF1 Value&gt;; &lt;UDF9 Name&gt; &lt;UDF9 Value&gt;.
	 */
	public String getAllVisibleLineItemUserDefinedDataAsString()
	{
		// The metadata list is cached on first use by whichever of the two UDF methods runs first;
		// the other method then reuses that same list.
		if (_metadataList == null)
		{
			ManifestProvider provider = new ManifestProvider();
			_metadataList = provider.getUserDefinedFieldsMetadata().getLineItemUdfMetadata().getMetadataList();
		}
		final int numberDisplayableUdfFields = 3;
		UserDefinedPresenter udfPresenter =
				new UserDefinedPresenter(_item.getUserDefined(), UserDefinedPresenter.AssociatedType.LineItem);
		int displayedFields = 0;
		String formatted = "";
		UserDefined.Field[] fields = UserDefined.Field.values();
		// Fields, metadata and values are all matched by index i, so the loop stops at the shorter
		// of the enum and the metadata list. Only fields marked visible count toward the limit of
		// three, even when their value turns out empty.
		for (int i = 0; i < fields.length && displayedFields < numberDisplayableUdfFields && i < _metadataList.size(); i++)
		{
			if (RouteRules.showLineItemUserDefinedFieldOnVerifyOrderScreen(fields[i]))
			{
				displayedFields++;
				CharSequence udfValue = udfPresenter.formatValue(
						_item.getUserDefined().getFields()[i], _metadataList.get(i));

				if (!TextUtils.isEmpty(udfValue))
				{
					formatted += udfValue + "; ";
				}
			}
		}

		// This strips the trailing "; " separator; for example "A 1; B 2; " becomes "A 1; B 2".
		if (formatted.length() > 2)
		{
			formatted = formatted.substring(0, formatted.length() - 2);
		}
		return formatted;
	}

	/**
	 * Determines all user defined fields that have been configured to be "VISIBLE_VERIFYORDER" on the Verify Order screen.
	 * At most three such fields are considered; fields without a formatted value are skipped.
	 * @return A string with all of the value names that have been configured to show on Verify Order screen
	 * displayed as: &lt;UDF1 Name&gt; &lt;UDF1 Value&gt;; &lt;UDF9 Name&gt; &lt;UDF9 Value&gt;.
	 */
	public String getAllVisibleOrderUserDefinedDataAsString()
	{
		// The metadata list is cached on first use by whichever of the two UDF methods runs first;
		// the other method then reuses that same list.
		if (_metadataList == null)
		{
			ManifestProvider provider = new ManifestProvider();
			_metadataList = provider.getUserDefinedFieldsMetadata().getOrderUdfMetadata().getMetadataList();
		}
		final int numberDisplayableUdfFields = 3;
		UserDefinedPresenter udfPresenter =
				new UserDefinedPresenter(_item.getUserDefined(), UserDefinedPresenter.AssociatedType.Order);
		int displayedFields = 0;
		String formatted = "";
		UserDefined.Field[] fields = UserDefined.Field.values();
		// This loop follows the same index-matching and three-field limit as the line-item
		// version.
		for (int i = 0; i < fields.length && displayedFields < numberDisplayableUdfFields && i < _metadataList.size(); i++)
		{
			if (RouteRules.showOrderUserDefinedFieldOnVerifyOrderScreen(fields[i]))
			{
				displayedFields++;
				CharSequence udfValue = udfPresenter.formatValue(
						_item.getUserDefined().getFields()[i], _metadataList.get(i));

				if (!TextUtils.isEmpty(udfValue))
				{
					formatted += udfValue + "; ";
				}
			}
		}

		if (formatted.length() > 2)
		{
			formatted = formatted.substring(0, formatted.length() - 2);
		}
		return formatted;
	}

	/**
	 * @param context The activity or application context.
	 * @param fieldName The name of the field whose label we should return.
	 * @return The localized name of the field.
	 */
	public static String getFieldLabel(Context context, QuantityItem.QuantityItemField fieldName)
	{
		switch (fieldName)
		{
			case Identifier:
				return context.getString(R.string.identifier);
			case Description:
				return context.getString(R.string.description);
			default:
				throw new IllegalArgumentException("Unknown quantity item field " + fieldName);
		}
	}

	/**
	 * Gets the label from String.xml that needs to be used on a specific screen for each appropriate detail level
	 * @param context activity or an application context
	 * @param detailLevel detail level for when item is not null
	 * @return label string for the detail level enum
	 */
	public static String getDetailLevelLabel(Context context, DetailLevel detailLevel)
	{
		switch (detailLevel)
		{
			case Stop:
				return context.getString(R.string.detail_level_stops);
			case Order:
				return context.getString(R.string.detail_level_orders);
			case LineItem:
				return context.getString(R.string.detail_level_line_items);
			default:
				throw new IllegalArgumentException("Can't localize detail level " + detailLevel);
		}
	}

	/**
	 * @return The identifier and descriptor concatenated together with a slash between them.
	 */
	public String getIdAndDescriptor()
	{
		return getIdentifier() + "/" + getDescriptor();
	}

	/**
	 * The item this presenter was created to display.
	 */
	private final QuantityItem _item;

	/**
	 * The max number of user defines fields that are supposed to be displayed
	 */
	private final static int MAX_UDFS_TO_DISPLAY = 3;
}
