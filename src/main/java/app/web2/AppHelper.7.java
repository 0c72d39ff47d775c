package app.web2;

import app.session.SessionSettings;

/**
 * Static helpers for printed labels; translate comes from CountryOptions or higher up, and its
 * output is reused unchanged in every result here.
 */
public class AppHelper extends CountryOptions {

    // Returns the label's translation; with Arabic printouts on, known labels also get
    // the Arabic text appended after the given separator.
    public static String translateLabel(SessionSettings settings, String label, String _default) {
        if (label != null &&!label.isEmpty()) {
            // With Arabic printouts off this is the only work done, so the switch and the
            // separator never apply.
            if(!settings.arabicPrintouts ) return translate(settings, label);

            String output="";
            // Matching is on the lower-cased label, so "Invoice" and "INVOICE" hit the same case;
            // a new case label must be written in lower case or it can never match.
            switch(label.toLowerCase()){

                case "payment receipt":
                    output = "إيصال الدفع";
                    break;
                case "payment voucher":
                    output = "قسيمة دفع";
                    break;
                case "debit journal":
                case "debit note":
                    output = "بيان بالخصم";
                    break;
                case "credit journal":
                case "credit note":
                    output = "اشعار دائن";
                    break;
                case "bill":
                case "credit invoice":
                case "cash invoice":
                case  "invoice":
                    output = "فاتورة";
                    break;
                case  "description":
                    output = "وصف";
                    break;
                case  "warehouse":
                    output = "مستودع";
                    break;
                case "shop":
                    output = "محل";
                    break;
                case  "total qty":
                    output = "إجمالي الكمية";
                    break;
                case  "qty":
                    output = "الكمية";
                    break;
                case "disc":
                case "disc %":
                case "discount":
                    output = "تخفيض";
                    break;
                case "unit price":
                    output = "سعر الوحدة";
                    break;
                case "price":
                    output = "سعر";
                    break;
                case "amount":
                    output = "كمية";
                    break;
                case "inclusive":
                case "incl price":
                case "incl":
                    output = "شامل";
                    break;
                case "items":
                    output = "أغراض";
                    break;
                case "items-qty":
                    output = "أغراالكميةض";
                    break;
                case "tax":
                case "vat":
                case "ctax":
                    output = "شامضريبة";
                    break;
                case "withholding-tax":
                    output = " ضريبةتجميد الضرائب";
                    break;
                case "sub total":
                    output = "المجموع الفرعي";
                    break;
                case "total amount":
                    // "total amount" is listed but maps to empty text, so it falls through to the
                    // plain translation exactly like an unlisted label.
                    output = "";
                    break;
                case "total":
                    output = "المجموع";
                    break;
                // Some entries start with a space, so the gap after _default is one character
                // wider for those labels than for the rest.
                case "paid":
                    output = " مدفوع";
                    break;
                case "change":
                    output = " يتغير";
                    break;
                case  "mode of payment":
                case "payment mode":
                case "mode":
                    output = " طريقة الدفع";
                    break;
                case "being payment for":
                    output = "يجري الدفع مقابل";
                    break;
                case "debit":
                    output = "دَين";
                    break;
                case "credit":
                    output = "ائتمان";
                    break;
                case "total credit":
                    output = "إجمالي الائتمان";
                    break;
                case "total debit":
                    output = "إجمالي الخصم";
                    break;
                case "amount in words":
                    output = " المبلغ بالكلمات";
                    break;
                case "user":
                    output = "مستخدم";
                    break;
                case "date":
                    output = "تاريخ";
                    break;
                case "address":
                    output = "عنوان";
                    break;
                case "company":
                    output = "شركة";
                    break;
                case "company name":
                    output = "اسم الشركة";
                    break;
                case  "phone number":
                case "mobile":
                case "mobile number":
                    output = "رقم التليفون";
                    break;
                case "customer":
                    output = "عميل";
                    break;
                case "customer name":
                    output = "اسم الزبون";
                    break;
                case "name":
                    output = "اسم";
                    break;
                case "contact name":
                    output = "اسم جهة الاتصال";
                    break;
                case "prepared by":
                    output = "أُعدت بواسطة";
                    break;
                case "prepared for":
                    output = "أعدت ل";
                    break;
                case "current balance":
                case "balance":
                    output = " توازن";
                    break;
                case "balance c/d":
                case "balance carried down":
                    output = "التوازن المرحل";
                    break;
                case "balance b/f":
                case "balance brought forward":
                    output = "الرصيد المرحل";
                    break;
                case "total transactions":
                    output = "إجمالي المعاملات";
                    break;
                case "duration of time":
                    output = "مدة من الزمن";
                    break;
                case "supplier":
                    output = "المورد";
                    break;
                case "vendor":
                    output = "بائع";
                    break;
                case "entry date":
                    output = "موعد الدخول";
                    break;
                case "transaction date":
                    output = "تاريخ الصفقة";
                    break;
                case "ref no":
                case "refno":
                case "reference number":
                    output = "رقم المرجع";
                    break;
                case "remarks":
                    output = "ملاحظات";
                    break;
                case "purpose":
                    output = "غاية";
                    break;
                case "payer":
                    output = "دافع";
                    break;
                case "payment received by":
                case "received by":
                    output = "استلمت من قبل";
                    break;
                case "payment made by":
                case "made by":
                    output = "مصنوع بواسطة";
                    break;
                case "bank name":
                    output = "اسم البنك";
                    break;
            }
            // An empty output, from an unlisted label or from "total amount", gives only the
            // translation, with no separator. Otherwise the result is translation, then _default,
            // then the Arabic text; with a translation of "Invoice" and _default " / " that is
            // "Invoice / فاتورة". The parameter _default is used only as this separator, never as
            // a fallback value. translate is called once on each path.
            return output.isEmpty() ? translate(settings, label) : (translate(settings, label) +_default+output);
        }
        return "";
    }

    /**
     * The cast to T is unchecked; because T is inferred at the call site, any Throwable, checked
     * or not, can leave a method that declares no checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T { throw (T)e; }
}
