/*
 * Wraps Play Billing ProductDetails in objects keyed by product id, held in one static map that
 * wrapProductDetails fills from a product-details list and get reads back. For a subscription
 * product the constructor keeps the offer whose first pricing phase has the lowest micros amount,
 * and getOfferToken, getPrice and getSubscriptionPrice then read that chosen offer. One-time
 * products take their price from the one-time offer details instead. Entries are only added or
 * replaced, never removed, so a later list with the same product id overwrites the earlier
 * wrapper.
 */
package se.jalbemex.wehunt.billing.util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkuProductWrapper
{
    /**
     * Shared by all callers and handed out as-is by getWrappers, so changes made to the returned
     * map are seen by get.
     */
    public static Map<String, SkuProductWrapper> wrappersBySku = new HashMap<>();

    public ProductDetails productDetails;
    public ProductDetails.SubscriptionOfferDetails subscriptionOffer;

    public SkuProductWrapper()
    {
    }

    public static SkuProductWrapper get(String sku)
    {
        return wrappersBySku.get(sku);
    }

    public static Map<String, SkuProductWrapper> getWrappers()
    {
        return wrappersBySku;
    }

    public static void wrapProductDetails(List<ProductDetails> productDetails)
    {
        if (productDetails != null)
        {
            for (ProductDetails productDetail : productDetails)
            {
                SkuProductWrapper wrapper = new SkuProductWrapper(productDetail);
                // Keyed by getSku, so a duplicate product id replaces the wrapper stored before
                // it.
                wrappersBySku.put(wrapper.getSku(), wrapper);
            }
        }
    }

    public String getOfferToken()
    {
        if (subscriptionOffer != null)
        {
            return subscriptionOffer.getOfferToken();
        }

        return null;
    }

    public String getPrice()
    {
        if (productDetails != null && productDetails.getOneTimePurchaseOfferDetails() != null)
        {
            return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        else if (subscriptionOffer != null)
        {
            // Only reached when there is no one-time offer; reports the first pricing phase of the
            // offer the constructor chose.
            return subscriptionOffer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        }

        return null;
    }

    public ProductDetails getProductDetails()
    {
        return productDetails;
    }

    public String getSku()
    {
        if (productDetails != null)
        {
            return productDetails.getProductId();
        }

        return null;
    }

    public float getSubscriptionPrice()
    {
        if (subscriptionOffer != null)
        {
            // Converts micros to currency units, for example 49000000 micros gives 49.0; -1 below
            // means no subscription offer was chosen.
            return subscriptionOffer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1000000f;
        }

        return -1f;
    }

    public SkuProductWrapper(ProductDetails productDetails)
    {
        this.productDetails = productDetails;

        this.subscriptionOffer = null;
        if (this.productDetails.getProductType().equals(BillingClient.ProductType.SUBS))
        {
            // If subscription, pick the cheapest offer
            for (int i = 0; i < this.productDetails.getSubscriptionOfferDetails().size(); i++)
            {
                ProductDetails.SubscriptionOfferDetails offerDetails = this.productDetails.getSubscriptionOfferDetails().get(i);
                // Only the first pricing phase of each offer is compared, and the strict
                // greater-than keeps the earliest offer among ties; for example an offer whose
                // first phase costs 0 micros is chosen over one whose first phase costs 49000000.
                if (subscriptionOffer == null || subscriptionOffer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() > offerDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros())
                {
                    this.subscriptionOffer = offerDetails;
                }
            }
        }
    }
}
