/*
 * Holds a form layout read from XML and turns it into one flat list for display. Request fetches
 * the template for a section id asynchronously and gives the listener either the parsed body or an
 * ApiError. prepareForListView then walks the parsed fields and recurses into grids.
 */
package com.teldelor.demo.models.register.forms

import android.util.Log
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ResponseListener
import com.teldelor.demo.tools.request.ServiceXMLGenerator
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Root(name = "form-template", strict = false)
class FormTemplate {

	/**
	 * Field and grid elements inside Columns are read into this one list, as FormFieldWrap or Grid
	 * objects.
	 */
	@field:Path("Columns")
	@field:ElementListUnion(
		ElementList(entry = "field", inline = true, name = "field", required = false, type = FormFieldWrap::class),
		ElementList(entry = "grid", inline = true, name = "grid", required = false, type = Grid::class)
	)
	var fields: List<FormField>? = null

	// Flattens the fields, expanding grid blocks into their nested fields
	fun prepareForListView(): List<FormField> {
		val list = ArrayList<FormField>()
		fields?.let {
			if (it.isNotEmpty()) for (f in it) prepareField(list, f)
		}
		return list
	}

	/**
	 * Unknown fields are dropped. A grid is added before the fields of its rows, and nested grids
	 * expand the same way, so [A, grid with rows [B, C], unknown] becomes [A, grid, B, C].
	 */
	private fun prepareField(list: MutableList<FormField>, f: FormField) {
		when (f.type) {
			FormField.FieldType.Unknown -> return
			FormField.FieldType.GridBlock -> {
				list.add(f)
				f as Grid
				for (r in f.rows) for (rf in r.fields) prepareField(list, rf)
			}
			else -> list.add(f)
		}
	}

	companion object {
		fun Request(sectionId: Int, listener: ResponseListener<FormTemplate>?) {
			ServiceXMLGenerator.createService(ApiRegister::class.java).getForm(sectionId)
				.enqueue(object : Callback<FormTemplate> {
					override fun onResponse(call: Call<FormTemplate>, response: Response<FormTemplate>) {
						// A successful response can still carry a null body, which is passed on as
						// it is, with no error.
						if (response.isSuccessful) listener?.onResponse(response.body(), null)
						else listener?.onResponse(null, ApiError.parseError(response))
					}

					override fun onFailure(call: Call<FormTemplate>, throwable: Throwable) {
						Log.e("FormTemplate", "Fail deserialization", throwable)
						// Transport and deserialization failures both reach the listener with code
						// -100 and no body.
						listener?.onResponse(null, ApiError(-100, throwable.localizedMessage))
					}
				})
		}
	}
}
