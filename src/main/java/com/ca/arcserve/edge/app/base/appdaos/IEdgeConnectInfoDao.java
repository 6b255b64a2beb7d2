package com.ca.arcserve.edge.app.base.appdaos;

import java.util.List;

public interface IEdgeConnectInfoDao
{
    // adds the rows of table as_edge_d2dhost
    void as_edge_d2dhost_list(List<EdgeD2DHost> hosts);
}
