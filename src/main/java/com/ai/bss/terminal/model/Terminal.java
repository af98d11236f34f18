/*
 * JPA entity for one terminal, keyed by a string resourceId that the caller assigns because no
 * value is generated. It holds the device identifiers (SN, equipment coding, IMEI, ICCID, IMSI,
 * MSISDN), links to spec, customer, position and app type, the resource and management states, and
 * a network address. Lombok @Data generates the accessors, equals and hashCode.
 */
package com.ai.bss.terminal.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class Terminal {

    @Id
    private String resourceId;

    private String resourceName;

    private String resourceSecret;

    private String resourceType;

    private String dataStatus;

    private String terminalSN;

    private String equipmentCoding;

    private String imei;

    private String iccid;

    private String imsi;

    private String msisdn;

    private String regionId;

    private Long resourceState;

    private Long mgmtState;

    private Long iotAppTypeId;

    private Long positionId;

    private Long specId;

    private Long customerId;

    private Date createDate;

    private String remarks;

    private String ip;

    private Integer port;
}
