package com.lx.service.node;

import com.lx.service.Service;

/**
 * 域节点：一个域中的服务节点
 */
public class DomainNode extends Service {
}
