package com.renleza.cartwheel.billing.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * An installment plan as the installment plugin answers it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallmentPlan {
    private UUID subscriptionId;
    private List<InstallmentPlanItem> items;
}
