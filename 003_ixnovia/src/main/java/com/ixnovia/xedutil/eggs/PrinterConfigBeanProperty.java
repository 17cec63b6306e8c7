package com.ixnovia.xedutil.eggs;

import java.awt.print.PrinterJob;

import javax.print.PrintService;

/**
 * A enumerated property that resolves a collection of printing systems available in the environment.
 * Each option is built from the printer name.
 */
public class PrinterConfigBeanProperty extends EnumConfigBeanProperty {
    private static final long serialVersionUID = 1L;

    public PrinterConfigBeanProperty(String name, Option[] printerOptions) {
        super(name, printerOptions, -1);
    }
    public PrinterConfigBeanProperty(String name) {
        super(name, createPrinterOptions(), -1);
    }

    /**
     * Lists the print services on each call. Each printer name serves as the key, the value and
     * the label of its option. With no printers installed, this yields an empty array.
     */
    private static Option[] createPrinterOptions() {
        final PrintService[] ps = PrinterJob.lookupPrintServices();
        final Option[] options = new Option[ps.length];
        for (int i = 0; i < ps.length; i++) {
            String pname = ps[i].getName();
            options[i] = new Option(pname, pname, pname);
        }

        return options;
    }

    /**
     * Re-queries the environment so printers added or removed since construction show up.
     */
    @Override
    protected Option[] refreshOptionsInternal() {
        return createPrinterOptions();
    }
}
