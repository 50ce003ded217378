<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>
  <xsl:template match="/">
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title>Delivery Receipt</title>
        <style type="text/css">body { font-family: sans-serif; font-size: 14px; margin: 8px; } h1 { font-size: 18px; text-align: center; margin: 4px 0 8px 0; } h2 { font-size: 15px; margin: 12px 0 4px 0; border-bottom: 1px solid #000; } table { width: 100%; border-collapse: collapse; } th, td { text-align: left; padding: 2px 4px; vertical-align: top; } td.qty, th.qty { text-align: right; } tr.item td { font-size: 13px; padding-left: 16px; } .signature { border: 1px solid #000; width: 100%; max-width: 400px; height: auto; }</style>
      </head>
      <body>
        <xsl:apply-templates select="StopReportData"/>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="StopReportData">
    <xsl:variable name="stop" select="StopDetails/Stop"/>
    <h1>Delivery Receipt</h1>
    <table>
      <tr><th>Route</th><td><xsl:value-of select="Route/Id"/><xsl:if test="string(Route/Description)"> - <xsl:value-of select="Route/Description"/></xsl:if></td></tr>
      <tr><th>Driver</th><td><xsl:value-of select="Employee/FirstName"/><xsl:text> </xsl:text><xsl:value-of select="Employee/LastName"/><xsl:if test="string(Employee/Id)"> (<xsl:value-of select="Employee/Id"/>)</xsl:if></td></tr>
      <tr><th>Stop</th><td><xsl:value-of select="$stop/ActualSequence"/></td></tr>
      <tr><th>Location</th><td><xsl:value-of select="$stop/Location/Name"/><xsl:if test="string($stop/Location/Id)"> (<xsl:value-of select="$stop/Location/Id"/>)</xsl:if></td></tr>
      <tr><th>Address</th><td><xsl:apply-templates select="$stop/Location/Address"/></td></tr>
      <xsl:if test="string($stop/Arrive/Actual)"><tr><th>Arrived</th><td><xsl:call-template name="dateTime"><xsl:with-param name="value" select="$stop/Arrive/Actual"/></xsl:call-template></td></tr></xsl:if>
      <xsl:if test="string($stop/Depart/Actual)"><tr><th>Departed</th><td><xsl:call-template name="dateTime"><xsl:with-param name="value" select="$stop/Depart/Actual"/></xsl:call-template></td></tr></xsl:if>
      <xsl:if test="$stop/IsUndeliverable = 'true'"><tr><th>Undeliverable</th><td><xsl:value-of select="$stop/UndeliverableCode"/></td></tr></xsl:if>
    </table>
    <h2>Orders</h2>
    <table>
      <tr><th>Order</th><th>Description</th><th class="qty">Planned</th><th class="qty">Actual</th></tr>
      <xsl:for-each select="StopDetails/OrdersWithLineItems/OrderWithLineItems">
        <tr><td><xsl:value-of select="Order/OrderId"/></td><td><xsl:value-of select="Order/Descriptor"/></td><td class="qty"><xsl:call-template name="quantity"><xsl:with-param name="part" select="Order/Quantity/Planned"/></xsl:call-template></td><td class="qty"><xsl:call-template name="quantity"><xsl:with-param name="part" select="Order/Quantity/Actual"/></xsl:call-template></td></tr>
        <xsl:for-each select="LineItems/LineItem">
          <tr class="item"><td><xsl:value-of select="LineItemId"/></td><td><xsl:value-of select="Descriptor"/></td><td class="qty"><xsl:call-template name="quantity"><xsl:with-param name="part" select="Quantity/Planned"/></xsl:call-template></td><td class="qty"><xsl:call-template name="quantity"><xsl:with-param name="part" select="Quantity/Actual"/></xsl:call-template></td></tr>
        </xsl:for-each>
        <xsl:if test="string(Order/Consignee)"><tr class="item"><td>Received by</td><td colspan="3"><xsl:value-of select="Order/Consignee"/></td></tr></xsl:if>
        <xsl:if test="OrderSignature/Polylines/Polyline"><tr class="item"><td colspan="4"><xsl:apply-templates select="OrderSignature"/></td></tr></xsl:if>
      </xsl:for-each>
      <xsl:if test="not(StopDetails/OrdersWithLineItems/OrderWithLineItems)"><tr><td colspan="2">Stop total</td><td class="qty"><xsl:call-template name="quantity"><xsl:with-param name="part" select="$stop/Quantity/Planned"/></xsl:call-template></td><td class="qty"><xsl:call-template name="quantity"><xsl:with-param name="part" select="$stop/Quantity/Actual"/></xsl:call-template></td></tr></xsl:if>
    </table>
    <h2>Received by</h2>
    <p><xsl:value-of select="$stop/Consignee"/></p>
    <xsl:if test="Signature/Polylines/Polyline">
      <h2>Signature</h2>
      <xsl:apply-templates select="Signature"/>
    </xsl:if>
  </xsl:template>
  <xsl:template match="Address">
    <xsl:value-of select="Line1"/>
    <xsl:if test="string(Line2)"><br/><xsl:value-of select="Line2"/></xsl:if>
    <br/><xsl:value-of select="Region2"/><xsl:if test="string(Region2) and string(Region1)">, </xsl:if><xsl:value-of select="Region1"/><xsl:text> </xsl:text><xsl:value-of select="PostalCode"/>
  </xsl:template>
  <xsl:template match="Signature | OrderSignature">
    <svg class="signature" viewBox="0 0 {Bounds/Width} {Bounds/Height}" preserveAspectRatio="xMidYMid meet">
      <xsl:for-each select="Polylines/Polyline">
        <polyline fill="none" stroke="#000000" stroke-width="3" stroke-linecap="round" stroke-linejoin="round">
          <xsl:attribute name="points"><xsl:for-each select="Points/Point"><xsl:if test="position() &gt; 1"><xsl:text> </xsl:text></xsl:if><xsl:value-of select="X"/>,<xsl:value-of select="Y"/></xsl:for-each></xsl:attribute>
        </polyline>
      </xsl:for-each>
    </svg>
  </xsl:template>
  <xsl:template name="quantity">
    <xsl:param name="part"/>
    <xsl:if test="$part/Size1"><xsl:value-of select="format-number($part/Size1, '0.##')"/></xsl:if>
    <xsl:if test="$part/Size2 != 0"> / <xsl:value-of select="format-number($part/Size2, '0.##')"/></xsl:if>
    <xsl:if test="$part/Size3 != 0"> / <xsl:value-of select="format-number($part/Size3, '0.##')"/></xsl:if>
  </xsl:template>
  <xsl:template name="dateTime">
    <xsl:param name="value"/>
    <xsl:value-of select="substring($value, 1, 10)"/><xsl:text> </xsl:text><xsl:value-of select="substring($value, 12, 5)"/>
  </xsl:template>
</xsl:stylesheet>
