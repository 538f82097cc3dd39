/*
 * Classifies serial device paths by pattern as USB serial or board UART, decides how an endpoint
 * is opened, and merges kernel device nodes with USB host port descriptors into one endpoint list.
 * merge first sets aside /dev/ttyS nodes. It then pairs USB nodes with ports whose vendor/product
 * ids match in groups of equal size, and falls back to pairing by sorted position if the leftover
 * counts agree. Anything still unpaired becomes its own endpoint, and USB endpoints come before
 * board UART ones, each group sorted by display name.
 */
package com.elvano.smartscale.sdk

object SerialEndpointResolver {
    /**
     * Matches ttyUSB, ttyACM and ttyS followed by digits; matches() needs the whole path, so
     * /dev/ttyUSB0x fails.
     */
    private val deviceNodeRegex = Regex("/dev/tty(?:USB|ACM|S)\\d+")
    private val usbNodeRegex = Regex("/dev/tty(?:USB|ACM)\\d+")
    private val boardNodeRegex = Regex("/dev/ttyS\\d+")

    fun acceptsDeviceNode(path: String): Boolean = deviceNodeRegex.matches(path)

    /**
     * Returns null for paths no pattern fully matches, such as /dev/ttyAMA0, and merge then drops
     * those nodes entirely.
     */
    fun transportForNode(path: String): SerialTransportType? {
        return when {
            usbNodeRegex.matches(path) -> SerialTransportType.USB_SERIAL
            boardNodeRegex.matches(path) -> SerialTransportType.BOARD_UART
            else -> null
        }
    }

    fun openRoute(endpoint: SerialEndpoint): SerialOpenRoute {
        return when (endpoint.transport) {
            SerialTransportType.BOARD_UART -> {
                // A board UART endpoint whose path is not /dev/ttyS<n> throws
                // IllegalArgumentException, while USB endpoints get no path check.
                require(boardNodeRegex.matches(endpoint.path)) {
                    "Board UART endpoint must use /dev/ttyS*: ${endpoint.path}"
                }
                SerialOpenRoute.BOARD_UART
            }
            SerialTransportType.USB_SERIAL -> SerialOpenRoute.USB_HOST
        }
    }

    fun merge(
        deviceNodes: List<SerialDeviceNode>,
        usbPorts: List<UsbHostPortDescriptor>
    ): List<SerialEndpoint> {
        val boardEndpoints = deviceNodes
            .filter { transportForNode(it.path) == SerialTransportType.BOARD_UART }
            .map {
                SerialEndpoint(
                    id = "node:${it.path}",
                    displayName = it.path,
                    transport = SerialTransportType.BOARD_UART,
                    path = it.path
                )
            }

        // Sorted by path as strings, so /dev/ttyUSB10 comes before /dev/ttyUSB2 in the positional
        // fallback.
        val remainingNodes = deviceNodes
            .filter { transportForNode(it.path) == SerialTransportType.USB_SERIAL }
            .sortedBy { it.path }
            .toMutableList()
        val remainingPorts = usbPorts
            .sortedWith(compareBy<UsbHostPortDescriptor> { it.deviceName }.thenBy { it.portIndex })
            .toMutableList()
        val matched = mutableListOf<SerialEndpoint>()

        // Pair nodes and ports sharing a vendor/product id when both sides have the same count.
        remainingNodes
            .mapNotNull { node -> node.vendorId?.let { vid -> node.productId?.let { pid -> vid to pid } } }
            .distinct()
            .forEach { (vendorId, productId) ->
                val nodes = remainingNodes.filter {
                    it.vendorId == vendorId && it.productId == productId
                }
                val ports = remainingPorts.filter {
                    it.vendorId == vendorId && it.productId == productId
                }
                // A group pairs only when both sides have the same count; for example, two nodes
                // and one port with the same ids all stay for the fallback.
                if (nodes.isNotEmpty() && nodes.size == ports.size) {
                    nodes.zip(ports).forEach { (node, port) ->
                        matched += port.toEndpoint(node.path)
                        remainingNodes.remove(node)
                        remainingPorts.remove(port)
                    }
                }
            }

        // Fall back to pairing by sorted position when the leftover counts agree.
        if (remainingNodes.isNotEmpty() && remainingNodes.size == remainingPorts.size) {
            // Snapshots are zipped so that removing from the live lists doesn't affect the pairs
            // being walked.
            remainingNodes.toList().zip(remainingPorts.toList()).forEach { (node, port) ->
                matched += port.toEndpoint(node.path)
                remainingNodes.remove(node)
                remainingPorts.remove(port)
            }
        }

        // Nodes left unpaired keep their path and ids but get no port index.
        val unnamedNodes = remainingNodes.map { node ->
            SerialEndpoint(
                id = "node:${node.path}",
                displayName = node.path,
                transport = SerialTransportType.USB_SERIAL,
                path = node.path,
                vendorId = node.vendorId,
                productId = node.productId
            )
        }
        // Unpaired ports use deviceName as the path and keep their plain displayName.
        val unnamedPorts = remainingPorts.map { port -> port.toEndpoint() }

        return (matched + unnamedNodes + unnamedPorts + boardEndpoints).sortedWith(
            compareBy<SerialEndpoint> {
                when (it.transport) {
                    SerialTransportType.USB_SERIAL -> 0
                    SerialTransportType.BOARD_UART -> 1
                }
            }.thenBy { it.displayName }
        )
    }

    /**
     * The id comes from deviceId and portIndex; when paired, the node path prefixes the name, as
     * in "/dev/ttyUSB0 - " followed by displayName.
     */
    private fun UsbHostPortDescriptor.toEndpoint(deviceNode: String? = null) = SerialEndpoint(
        id = "usb:$deviceId:$portIndex",
        displayName = if (deviceNode != null) "$deviceNode - $displayName" else displayName,
        transport = SerialTransportType.USB_SERIAL,
        path = deviceName,
        vendorId = vendorId,
        productId = productId,
        portIndex = portIndex
    )
}
